package app.util;

/**
 * Declares no members; ApiFacade.createHandle obtains instances from SessionUtil.
 */
public interface Handle {

}
