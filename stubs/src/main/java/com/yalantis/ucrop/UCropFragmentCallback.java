// Stands in for uCrop's UCropFragmentCallback (com.yalantis.ucrop): how UCropFragment reports to its host.
package com.yalantis.ucrop;

public interface UCropFragmentCallback {

    void loadingProgress(boolean showLoader);

    void onCropFinish(UCropFragment.UCropResult result);
}
