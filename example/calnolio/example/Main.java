/*
 * Runs the example from start to finish. It builds two linked persons and a team, then prints
 * their state, their greetings, and whether the loaded classes carry runtime types that the source
 * does not declare. When run against enhanced class files, the last line names the classes that
 * replace the two lambdas: Person$Lambda0 and Person$Lambda1.
 */
package calnolio.example;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;

public class Main {
    public static void main(String[] args) {
        Person ada = new Person("Ada", 36);
        Person alan = new Person("Alan", 41);
        ada.setFriend(alan);
        // This change comes after setFriend, and ada still sees it because she holds the same
        // Person object, so the first line prints "Ada is 36, friend of Alan (42)".
        alan.setAge(42);
        Team team = new Team("Engines", ada);

        System.out.println(ada.getName() + " is " + ada.getAge() + ", friend of " + ada.getFriend().getName()
                + " (" + ada.getFriend().getAge() + ")");
        System.out.println(ada.getGreeting().greet("Alan") + " / " + ada.getFormalGreeting().greet("Alan"));
        System.out.println("team " + team.getTitle() + " led by " + team.getLead().getName());
        System.out.println("person is a DefaultPersistentObject: " + (((Object) ada) instanceof DefaultPersistentObject));
        System.out.println("team is a DefaultObjectGraphMember: " + (((Object) team) instanceof DefaultObjectGraphMember));
        System.out.println("greetings: " + ada.getGreeting().getClass().getName() + ", "
                + ada.getFormalGreeting().getClass().getName());
    }
}
