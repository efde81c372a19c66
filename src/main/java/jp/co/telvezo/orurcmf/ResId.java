/*
 * Supplies string resource IDs from this app's R class to library code through constant
 * implementations of callback interfaces from the oru and ore1 packages. The service field answers
 * lookups for notification and error texts. The nested SysInfo fields answer label and value
 * lookups for each system-information item. Every method returns a fixed R.string constant, so the
 * objects hold no state and can be shared freely between callers and threads.
 */
package jp.co.telvezo.orurcmf;

import jp.co.telvezo.ore1.host.sysinfo.item.Cpu;
import jp.co.telvezo.ore1.host.sysinfo.item.DeviceStatus;
import jp.co.telvezo.ore1.host.sysinfo.item.Hardware;
import jp.co.telvezo.ore1.host.sysinfo.item.NetworkType;
import jp.co.telvezo.ore1.host.sysinfo.item.Os;
import jp.co.telvezo.ore1.host.sysinfo.item.Storage;
import jp.co.telvezo.oru.service.OruServiceBase;

/**
 * Holds only static final singletons and nothing depends on a Context, so the IDs are usable as
 * soon as the class loads, though turning them into text still needs the app's resources.
 */
public class ResId {
	// IStringResId
	public static final OruServiceBase.IStringResId service = new OruServiceBase.IStringResId() {
		// Anonymous implementation of IStringResId: an anonymous class must implement every
		// abstract method, so adding a method to that interface breaks compilation here until an
		// override returning a matching R.string entry is added.
		@Override
		public int appName() { return R.string.app_name; }
		@Override
		public int commandNotPermitted() { return R.string.command_not_permitted; }
		@Override
		public int commandResultTimeout() { return R.string.command_result_timeout; }
		@Override
		public int notifyConnecting() { return R.string.notify_connecting; }
		@Override
		public int notifyConnected() { return R.string.notify_connected; }
		@Override
		public int notifyDisconnected() { return R.string.notify_disconnected; }
		@Override
		public int notifyReconnecting() { return R.string.notify_reconnecting; }
		@Override
		public int notifyReconnected() { return R.string.notify_reconnected; }
		@Override
		public int notifyInterrupt() { return R.string.notify_interrupt; }
		@Override
		public int notifyRemoteControlRequested() { return R.string.notify_remote_control_requested; }
		@Override
		public int notifyRemoteControlCanceled() { return R.string.notify_remote_control_canceled; }
		@Override
		public int notifyRemoteControlAccepted() { return R.string.notify_remote_control_accepted; }
		@Override
		public int notifyRemoteControlDeclined() { return R.string.notify_remote_control_declined; }
		@Override
		public int notifyRemoteControlFinished() { return R.string.notify_remote_control_finished; }
		@Override
		public int notifyPointIndicatorStarted() { return R.string.notify_point_indicator_started; }
		@Override
		public int notifyPointIndicatorStopped() { return R.string.notify_point_indicator_stopped; }
		@Override
		public int notifyDesktopPaintStarted() { return R.string.notify_desktop_paint_started; }
		@Override
		public int notifyDesktopPaintStopped() { return R.string.notify_desktop_paint_stopped; }
		@Override
		public int notifyRebootRequested() { return R.string.notify_reboot_requested; }
		// The reboot accept and decline methods map to resources whose names carry an extra
		// control segment, so searching the resources by method name alone will not find them.
		@Override
		public int notifyRebootAccepted() { return R.string.notify_reboot_control_accepted; }
		@Override
		public int notifyRebootDeclined() { return R.string.notify_reboot_control_declined; }
		@Override
		public int notifyUrlReceived() { return R.string.notify_url_received; }
		@Override
		public int notifyCommandStarted() { return R.string.notify_command_started; }
		@Override
		public int notifyCommandFinished() { return R.string.notify_comannd_finished; }
		@Override
		public int notifyShortcutExecuted() { return R.string.notify_shortcut_executed; }
		@Override
		public int notifyStateCommand() { return R.string.notify_state_command; }
		@Override
		public int notifyStateRemoteControl() { return R.string.notify_state_remote_control; }
		@Override
		public int notifyStateDesktopPaint() { return R.string.notify_state_desktop_paint; }
		@Override
		public int notifyStatePointIndicator() { return R.string.notify_state_point_indicator; }
		@Override
		public int notifyStateNone() { return R.string.notify_state_none; }
	};
	
	// For SysInfo
	public static class SysInfo {
		// Sysinfo item
		public static final Os.IResId os = new Os.IResId() {
			// Each sysinfo item object follows one pattern: key() returns the ID named for the
			// item as a whole, such as sysinfo_key_os_key, and each other method returns the ID
			// for one field of that item.
			@Override
			public int key() { return R.string.sysinfo_key_os_key; }
			@Override
			public int name() { return R.string.sysinfo_key_os_name; }
			@Override
			public int firmware() { return R.string.sysinfo_key_os_firmware; }
			@Override
			public int baseband() { return R.string.sysinfo_key_os_baseband; }
			@Override
			public int kernel() { return R.string.sysinfo_key_os_kernel; }
			@Override
			public int build() { return R.string.sysinfo_key_os_build; }
		};
		/**
		 * Same shape as os: key() plus one sysinfo_key_hardware_ ID per hardware field.
		 */
		public static final Hardware.IResId hardware = new Hardware.IResId() {
			@Override
			public int key() { return R.string.sysinfo_key_hardware_key; }
			@Override
			public int modelNumber() { return R.string.sysinfo_key_hardware_model_number; }
			@Override
			public int modelName() { return R.string.sysinfo_key_hardware_model_name; }
			@Override
			public int board() { return R.string.sysinfo_key_hardware_board; }
		};
		/**
		 * key() plus two field IDs, all from the sysinfo_key_cpu_ group.
		 */
		public static final Cpu.IResId cpu = new Cpu.IResId() {
			@Override
			public int key() { return R.string.sysinfo_key_cpu_key; }
			@Override
			public int processor() { return R.string.sysinfo_key_cpu_processor; }
			@Override
			public int clockFrequency() { return R.string.sysinfo_key_cpu_clock_frequency; }
		};
		/**
		 * key() plus one ID each for the internal and external storage fields.
		 */
		public static final Storage.IResId storage = new Storage.IResId() {
			@Override
			public int key() { return R.string.sysinfo_key_storage_key; }
			@Override
			public int internal() { return R.string.sysinfo_key_storage_internal; }
			@Override
			public int external() { return R.string.sysinfo_key_storage_external; }
		};
		/**
		 * Unlike the other items, DeviceStatus mixes label IDs from sysinfo_key_devstat_ with
		 * value IDs from sysinfo_value_: suExists, suNotExists and the five suffixed batteryStatus
		 * methods give text for a field's value rather than its label.
		 */
		public static final DeviceStatus.IResId deviceStatus = new DeviceStatus.IResId() {
			@Override
			public int key() { return R.string.sysinfo_key_devstat_key; }
			@Override
			public int suExistence() { return R.string.sysinfo_key_devstat_su_existence; }
			@Override
			public int suExists() { return R.string.sysinfo_value_su_exists; }
			@Override
			public int suNotExists() { return R.string.sysinfo_value_su_not_exists; }
			@Override
			public int wifiMacAddress() { return R.string.sysinfo_key_devstat_wifi_mac_address; }
			@Override
			public int batteryStatus() { return R.string.sysinfo_key_devstat_battery_status; }
			@Override
			public int batteryVoltage() { return R.string.sysinfo_key_devstat_battery_voltage; }
			@Override
			public int batteryStatusCharging() { return R.string.sysinfo_value_battery_status_charging; }
			@Override
			public int batteryStatusDischarging() { return R.string.sysinfo_value_battery_status_discharging; }
			@Override
			public int batteryStatusNotCharging() { return R.string.sysinfo_value_battery_status_not_charging; }
			@Override
			public int batteryStatusFull() { return R.string.sysinfo_value_battery_status_full; }
			@Override
			public int batteryStatusUnknown() { return R.string.sysinfo_value_battery_status_unknown; }
		};
		/**
		 * NetworkType has no key(): all thirteen methods return sysinfo_value_ IDs, one per
		 * network kind plus the unknown, notPermitted and noInfo results.
		 */
		public static final NetworkType.IResId networkType = new NetworkType.IResId() {
			@Override
			public int mobile() { return R.string.sysinfo_value_network_type_mobile; }
			@Override
			public int wifi() { return R.string.sysinfo_value_network_type_wifi; }
			@Override
			public int mobileMms() { return R.string.sysinfo_value_network_type_mobile_mms; }
			@Override
			public int mobileSupl() { return R.string.sysinfo_value_network_type_mobile_supl; }
			@Override
			public int mobileDun() { return R.string.sysinfo_value_network_type_mobile_dun; }
			@Override
			public int mobileHipri() { return R.string.sysinfo_value_network_type_mobile_hipri; }
			@Override
			public int wimax() { return R.string.sysinfo_value_network_type_wimax; }
			@Override
			public int bluetooth() { return R.string.sysinfo_value_network_type_bluetooth; }
			@Override
			public int dummy() { return R.string.sysinfo_value_network_type_dummy; }
			@Override
			public int ethernet() { return R.string.sysinfo_value_network_type_ethernet; }
			@Override
			public int unknown() { return R.string.sysinfo_value_network_type_unknown; }
			@Override
			public int notPermitted() { return R.string.sysinfo_value_network_type_not_permitted; }
			@Override
			public int noInfo() { return R.string.sysinfo_value_network_type_no_info; }
		};
	}
}
