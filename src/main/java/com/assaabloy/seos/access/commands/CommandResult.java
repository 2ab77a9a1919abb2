package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosException;

/**
 * The status word of a command's response and, on success, the data read from it.
 */
public final class CommandResult<T> {

    private final StatusWord statusWord;
    private final T responseData;

    public CommandResult(StatusWord statusWord, T responseData) {
        this.statusWord = statusWord;
        this.responseData = responseData;
    }

    public StatusWord statusWord() {
        return statusWord;
    }

    public boolean isSuccess() {
        return statusWord.isSuccess();
    }

    public boolean hasResponseData() {
        return responseData != null;
    }

    /**
     * The data read from the response; a failed command has none and throws.
     */
    public T responseData() {
        if (!isSuccess()) {
            throw new SeosException("command failed with status word " + statusWord);
        }
        return responseData;
    }
}
