/*
 * Immutable holder for two strings, set once by the constructor and exposed through getters.
 */
package app.pair;

public class Pair {
    private String first;
    private String second;

    public Pair(String first, String second){
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
