package com.alvafen.app.device.details;

import com.alvafen.app.common.viewmodel.ViewModelContext;

/**
 * What a bridge's details screen offers its view model: the ViewModelContext calls plus a refresh
 * of the values read over BLE (IP, ping info).
 */
public interface RabDetailsView extends ViewModelContext {
	void refreshInfo();
}
