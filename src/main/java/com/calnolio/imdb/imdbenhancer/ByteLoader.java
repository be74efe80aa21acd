package com.calnolio.imdb.imdbenhancer;

import com.calnolio.imdb.imdbenhancer.ASM.OnTheFlyClassInformation;

import java.io.IOException;

/**
 * Maintains or loads class bytes.
 */
public interface ByteLoader extends OnTheFlyClassInformation.ClassByteLoader {

    /**
     * Notify loader of changed class.
     * @param className the class name
     * @param classBytes the class bytes of the changed class
     * @throws IOException if saving the class fails
     */
    void saveBytes(String className, byte[] classBytes) throws IOException;
}
