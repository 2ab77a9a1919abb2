package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.util.Arrays;

/**
 * A Seos command: the APDU that a session sends, and how the response is read into a T.
 */
public abstract class Command<T> {

    private final ApduCommand apdu;

    protected Command(ApduCommand apdu) {
        this.apdu = apdu;
    }

    public ApduCommand apduCommand() {
        return apdu;
    }

    /**
     * Splits a response APDU into its status word and data; the data is read only on success.
     */
    public CommandResult<T> parseResponse(byte[] response) {
        StatusWord statusWord = StatusWord.fromResponse(response);
        T data = null;
        if (statusWord.isSuccess() && response.length > 2) {
            data = parseData(Arrays.copyOf(response, response.length - 2));
        }
        return new CommandResult<>(statusWord, data);
    }

    protected abstract T parseData(byte[] data);
}
