package com.ixvirio.databooster.controller.services;

import com.ixvirio.hotspot.HotspotService;

/**
 * Empty override, so this app never shows the global EULA notice from HotspotService.
 */
public class DataboosterHotspotService extends HotspotService {
	@Override
	protected void showGlobalEULANotice() {
		//databooster never shows that notice.
	}
}
