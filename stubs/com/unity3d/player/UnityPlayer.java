/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer: UnitySendMessage hands a message to a game object's
 * method. Here it keeps and prints each message, "object.method(argument)", so a test or the example can read what
 * the game would have received.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    private static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String methodName, String argument) {
        String message = gameObject + "." + methodName + "(" + argument + ")";
        synchronized (messages) {
            messages.add(message);
        }
        System.out.println("UnitySendMessage " + message);
    }

    public static List<String> messages() {
        synchronized (messages) {
            return new ArrayList<String>(messages);
        }
    }

    public static void clear() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
