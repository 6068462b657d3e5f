/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package unnamed;

public class AppException extends RuntimeException {

  public AppException() {}

  public AppException(String msg) {
    super(msg);
  }

}
