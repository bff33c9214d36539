package welrerio.meshblelight.Models;

/**
 * The outcome of a request to a device: code 200 with the data, or another code with a message.
 * A new result holds code 0, so it reads as a failure until data is set.
 */
public class ApiResult<T> {
    private int code;
    private String message;
    private T data;

    public ApiResult() {
    }

    public ApiResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /**
     * Setting the data marks the result a success.
     */
    public void setData(T data) {
        this.data = data;
        this.code = 200;
    }

    public void setError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
