package com.garribex.ariane;

/**
 * Start of the program: hands the command line to Ariane (kept apart from the Application class so that
 * JavaFX starts from the class path).
 */
public final class Main {

    public static void main(String[] args) {
        Ariane.launcher(args);
    }
}
