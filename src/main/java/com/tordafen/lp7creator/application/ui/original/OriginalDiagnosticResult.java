package com.tordafen.lp7creator.application.ui.original;

/**
 * The diagnostic of a signature: the colour it is shown in, and its message.
 */
public class OriginalDiagnosticResult {

    private final String color;
    private final String message;

    public OriginalDiagnosticResult(String color, String message) {
        this.color = color;
        this.message = message;
    }

    /** The colour, as a hexadecimal RGB value such as "00ff00". */
    public String getColor() {
        return color;
    }

    public String getMessage() {
        return message;
    }
}
