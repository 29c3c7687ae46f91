/*
 * Value holder pairing a survey URL with the user's response state. The String constructor maps a
 * state name through valueOf, which throws IllegalArgumentException for an unknown name.
 */
package gr.welrelin.imh;

public class Survey {
    public String url;
    public State state;

    public Survey() {
        url = null;
        state = null;
    }

    public Survey(String url, String state) {
        this(url, State.valueOf(state));
    }

    public Survey(String url, State state) {
        this.url = url;
        this.state = state;
    }

    public enum State {
        SKIPPED,
        SUBMITTED,
        REMIND_ME_LATER
    }
}
