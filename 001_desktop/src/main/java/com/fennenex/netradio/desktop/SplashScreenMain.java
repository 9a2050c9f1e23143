/*
 * Sleeps three seconds, keeping the splash JVM and its image alive until it exits or is killed.
 */
package com.fennenex.netradio.desktop;

public class SplashScreenMain {

    public static void main(String[] args) throws Exception {

        Thread.sleep(3000);
        
    }
}
