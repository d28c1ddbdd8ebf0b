package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/**
 * Stand-in: a human in the world; inventory events name one.
 */
public interface HumanEntity extends CommandSender {
}
