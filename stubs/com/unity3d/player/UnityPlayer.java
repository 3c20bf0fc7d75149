package com.unity3d.player;

/**
 * Stand-in for Unity's player, the engine that hosts the game and is not rebuilt here. Of Unity it
 * has only UnitySendMessage, which prints one line with the three values as the game would receive
 * them.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }
}
