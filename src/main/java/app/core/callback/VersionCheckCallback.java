package app.core.callback;

public interface VersionCheckCallback {
    /**
     * Called from the task's onPreExecute, before any answer can arrive.
     */
    void onStart();

    /**
     * @param status   "1" when the server answered
     * @param code     "-1" unauthorized, "-2" a server message, else the answer was read
     * @param message  the server's message
     */
    void onEnd(String status, String code, String message);
}
