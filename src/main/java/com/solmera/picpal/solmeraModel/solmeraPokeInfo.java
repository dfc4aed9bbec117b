/*
 * Holds one poke as plain values: the poker and poked IDs, a poke count for the poked user, the
 * poker's display name, a message and a picpal ID. Each field has a getter and setter pair with no
 * checks or side effects, so any value, including null for the strings, is stored as given.
 */
package com.solmera.picpal.solmeraModel;

public class solmeraPokeInfo {

    private String iPokerID;
    private String iPokedID;
    /**
     * An int, so it reads 0 until set.
     */
    private int iPokeCountForPokedUser;
    private String iPokerDisplayName;
    private String iMessage;
    private String iPicpalID;

    public String getiPokerID() {
        return iPokerID;
    }

    public void setiPokerID(String aPokerID) {
        this.iPokerID = aPokerID;
    }

    public String getiPokedID() {
        return iPokedID;
    }

    public void setiPokedID(String aPokedID) {
        this.iPokedID = aPokedID;
    }

    public int getiPokeCountForPokedUser() {
        return iPokeCountForPokedUser;
    }

    public void setiPokeCountForPokedUser(int aPokeCountForPokedUser) {
        this.iPokeCountForPokedUser = aPokeCountForPokedUser;
    }

    public String getiPokerDisplayName() {
        return iPokerDisplayName;
    }

    public void setiPokerDisplayName(String aPokerDisplayName) {
        this.iPokerDisplayName = aPokerDisplayName;
    }

    public String getiMessage() {
        return iMessage;
    }

    public void setiMessage(String aMessage) {
        this.iMessage = aMessage;
    }

    public String getiPicpalID() {
        return iPicpalID;
    }

    public void setiPicpalID(String aPicpalID) {
        this.iPicpalID = aPicpalID;
    }
}
