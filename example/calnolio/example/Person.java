/*
 * Holds a person's name, age, a reference to another person and two greeting lambdas built in the
 * constructor. One lambda reads the instance's name and the other captures nothing. The enhancer
 * therefore turns the first into a class that holds the person and the second into an enum
 * constant.
 */
package calnolio.example;

import ln.imdb.Persistent;

@Persistent
public class Person {
    private String name;
    private int age;
    /**
     * setFriend stores the given object itself, so changes to that person stay visible through
     * this field.
     */
    private Person friend;
    private Greeting greeting;
    private Greeting formalGreeting;

    public Person(String name, int age) {
        this.name = name;
        this.age = age;
        // uses this: becomes a persistent class Person$Lambda0
        this.greeting = other -> "Hello " + other + ", I am " + this.name;
        // captures nothing: becomes an enum Person$Lambda1
        this.formalGreeting = other -> "Good day, " + other;
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public Person getFriend() {
        return friend;
    }

    public void setFriend(Person friend) {
        this.friend = friend;
    }

    public Greeting getGreeting() {
        return greeting;
    }

    public Greeting getFormalGreeting() {
        return formalGreeting;
    }
}
