package com.solmera.picpal.solmeraInternetConnectivity;

/**
 * solmeraSocketConnection forwards open, close, text and binary events here.
 */
public interface solmeraSocketConnectionListener {
    public void onClose();

    public void onError(String aError);

    public void onTextMessage(String aText);

    public void onOpen();

    public void onBinaryMessage(byte[] aData);
}
