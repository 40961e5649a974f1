/* Stand-in for brigadier's syntax error, thrown by the stand-in SNBT parser. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
