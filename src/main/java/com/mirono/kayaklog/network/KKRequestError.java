/*
 * Error kinds reported to request listeners, each carrying the message that toString returns for
 * display; several kinds share the same generic message.
 */
package com.mirono.kayaklog.network;

public enum KKRequestError {
  UNKNOWN("Some unexpected error occured. Please try again. "),

  INVALID_CREDENTIALS("Some unexpected error occured. Please try again. "),

  ROUTE_DOES_NOT_EXISTS("Some unexpected error occured. Please try again. "),

  SUCH_USER_IS_ALREADY_EXISTS("Such user is already exists. "),

  WRONG_LOGIN_OR_PASSWORD("Wrong login or password. "),

  ERROR_IN_SENDING_MAIL("Some unexpected error occured. Please try again. "),

  INCORRECT_INPUT_DATA("Some unexpected error occured. Please try again. "),

  USER_IS_AUTHENTICATED("Some unexpected error occured. Please try again. "),

  INCORRECT_KEY("Incorrect key. "),

  FREE_TRACKS_LIMIT("To get the new log started please purchase a Pro Account. "),

  JSON_ERROR("Some unexpected error occured. Please try again. "),

  PARSE_ERROR("Some unexpected error occured. Please try again. "),

  NETWORK_ERROR("Application require to have an internet connection. Please check your Internet connection. ");

  private final String text;

  private KKRequestError(final String text) {
    this.text = text;
  }

  /**
   * Returns the message instead of the constant name, so concatenating or displaying the error
   * shows the user-facing text.
   */
  @Override
  public String toString() {
    return text;
  }
}
