/*
 * Checked exception signalling that a camera could not be opened, either wrapping the runtime
 * failure or carrying a message.
 */
package com.peldalia.photomash.library.cameras;

public class CameraUnavailableException extends Exception {

  private static final long serialVersionUID = 1L;

  public CameraUnavailableException(Exception nestedException) {
    super(nestedException);
  }

  public CameraUnavailableException(String message) {
    super(message);
  }
}
