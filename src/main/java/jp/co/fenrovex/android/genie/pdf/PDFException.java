package jp.co.fenrovex.android.genie.pdf;

/**
 * A PDF that cannot be opened or printed as asked.
 */
public class PDFException extends Exception {

    public enum ErrorCode {
        CNPL_ERROR_INVALID_ARGUMENT, CNPL_ERROR_PRINT_NOT_ALLOWED, CNPL_ERROR_OPEN_PASSWORD_NEEDED,
        CNPL_ERROR_PASSWORD_WRONG, CNPL_ERROR_GENERAL
    }

    private final ErrorCode errorCode;

    public PDFException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

}
