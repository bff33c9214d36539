package welrerio.meshblelight.WebService;

/**
 * The share server's answer: code 0 with the data, or the HTTP status (-1 when no usable answer
 * came).
 */
public class ApiResponse<T> {
    private final int code;
    private final T data;

    public ApiResponse(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
