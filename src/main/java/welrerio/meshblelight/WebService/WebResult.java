package welrerio.meshblelight.WebService;

/**
 * The outcome of a WebRequest: the body of a 200 answer, or the HTTP status (-1 when no answer
 * came) with its message.
 */
public class WebResult {
    public boolean success;
    public String body;
    public int errorCode;
    public String errorMessage;
}
