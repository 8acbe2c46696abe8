/*
 * Holds the pending and last command fields, each of which may be null; commands defaults to an
 * empty list when not given.
 */
package uz.family.parentapp.network.model

data class CommandStatusDto(
    val pendingCommand: String?,
    val pendingCommandSince: String?,
    val lastCommandResult: String?,
    val lastCommandAt: String?,
    val commands: List<CommandSummaryDto> = emptyList(),
)
