/*
 * Turns a BrowserHelper close notification into a finish() call on the PicksBrowser given at
 * construction, so closing the helper ends that browser.
 */
package com.cmcm.orion.picks.webview;

final class PicksBrowserFinishListener implements BrowserHelper.CloseListener {
	
    
    final PicksBrowser picksBrowser;

    PicksBrowserFinishListener(PicksBrowser picksBrowser) {
        this.picksBrowser = picksBrowser;
    }
    
	@Override
	public final void onClose() {
		this.picksBrowser.finish();
	}
}
