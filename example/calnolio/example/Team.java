/*
 * Pairs a title with a lead Person, both final and set once in the constructor. The class is
 * marked as an object graph class.
 */
package calnolio.example;

import ln.imdb.snapshot.api.ObjectGraph;

@ObjectGraph
public class Team {
    private final String title;
    private final Person lead;

    public Team(String title, Person lead) {
        this.title = title;
        this.lead = lead;
    }

    public String getTitle() {
        return title;
    }

    public Person getLead() {
        return lead;
    }
}
