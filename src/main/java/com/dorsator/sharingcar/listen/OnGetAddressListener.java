/*
 * Callback that receives the trimmed address string from MyGeocoderListener.
 */
package com.dorsator.sharingcar.listen;

public interface OnGetAddressListener {

    void onGetAddress(String address);
}
