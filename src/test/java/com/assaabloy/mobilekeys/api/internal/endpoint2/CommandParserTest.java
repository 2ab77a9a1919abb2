/*
 * Checks that CommandParser.parse picks the SetupCommand subclass from the JSON commandType field
 * and fills in its fields. AKE gives an AkeCommand with its APDU hex strings and keepSession flag,
 * POLL gives a PollForMoreData with its interval, and CDM gives a plain SetupCommand.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandType;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;

import org.junit.Test;

import java.util.List;

public class CommandParserTest {

    @Test
    public void commandsAreReadAsTheClassOfTheirType() {
        AkeCommand ake = (AkeCommand) CommandParser.parse(
                "{\"commandId\":\"c1\",\"commandType\":\"AKE\",\"commands\":[\"00A4\",\"80CB\"],\"keepSession\":true}");
        assertEquals("c1", ake.getCommandId());
        assertEquals(List.of("00A4", "80CB"), ake.getCommands());
        assertTrue(ake.isKeepSession());

        PollForMoreData poll = (PollForMoreData) CommandParser.parse(
                "{\"commandId\":\"c2\",\"commandType\":\"POLL\",\"pollIntervalMillis\":250}");
        assertEquals(250, poll.getPollIntervalMillis());

        // No cast is needed because parse returns SetupCommand; assertSame on the class checks
        // that CDM maps to the base type rather than a subclass.
        SetupCommand cdm = CommandParser.parse("{\"commandId\":\"c3\",\"commandType\":\"CDM\"}");
        assertSame(SetupCommand.class, cdm.getClass());
        assertEquals(CommandType.CDM, cdm.getCommandType());
    }
}
