/*
 * Turns a server response body into the SetupCommand subclass that its command type names.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint2

import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand
import com.assaabloy.mobilekeys.endpointApi.dto.CommandType
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand
import com.google.gson.Gson

/**
 * Reads a setup command that the server sent, as the class of its command type.
 */
object CommandParser {

    @JvmStatic
    fun parse(body: String?): SetupCommand {
        val gson = Gson()
        // The body is parsed twice. The first pass reads only the command type, and the second
        // fills the chosen subclass's own fields. Any other type stays a plain SetupCommand.
        val type = when (gson.fromJson(body, SetupCommand::class.java).getCommandType()) {
            CommandType.AKE -> AkeCommand::class.java
            CommandType.POLL -> PollForMoreData::class.java
            else -> SetupCommand::class.java
        }
        return gson.fromJson(body, type)
    }
}
