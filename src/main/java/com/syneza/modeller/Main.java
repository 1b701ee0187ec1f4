package com.syneza.modeller;

import unnamed.MainWindow;

/**
 * Main entry point for the application.
 */
public class Main {
    
    public static void main(String[] args) {
        MainWindow mainWindow = new MainWindow();
        mainWindow.run();
    }
    
}
