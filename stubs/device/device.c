/*
 * Stand-in for the native device libraries, since no device can be had here: libimobiledevice
 * (Linux), Apple's MobileDevice and CoreFoundation (Windows, macOS). Only the functions the program
 * calls, built over the real libplist. One library answers to the three names
 * (libimobiledevice-1.0.so, libMobileDevice.so, libCoreFoundation.so).
 *
 * The attached devices are the files in the folder named by DEVICE_STUB_DIR:
 *   <UDID>.plist     a device in normal mode, holding the values lockdownd gives
 *   <name>.recovery  a device in recovery mode: SerialNumber, IMEI, ECID, ProductType,
 *                    ProductID, BuildVersion
 *   <name>.dfu       a device in DFU mode: ECID
 * A file that appears connects its device and one that goes disconnects it. CoreFoundation
 * objects are libplist nodes.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <plist/plist.h>

enum { NORMAL, RECOVERY, DFU };
static const char *extensions[] = { ".plist", ".recovery", ".dfu" };

/* the public parts, laid out as MobileDevice's headers give them */
struct am_device {
	unsigned char unknown0[16];
	unsigned int device_id;
	unsigned int product_id;
	char *serial;
	unsigned int unknown1;
	unsigned char unknown2[4];
	unsigned int lockdown_conn;
	unsigned char unknown3[8];
};

struct am_recovery_device {
	unsigned char unknown0[8];
	void *callback;
	void *user_info;
	unsigned char unknown1[12];
	unsigned int readwrite_pipe;
	unsigned char pipes[5];
};

struct am_device_notification {
	unsigned int unknown0, unknown1, unknown2;
	void *callback;
	unsigned int cookie;
};

struct am_device_notification_callback_info {
	struct am_device *dev;
	unsigned int msg;
};

typedef struct {
	int event; /* 1 added, 2 removed */
	const char *udid;
	int conn_type; /* 1 USB */
} idevice_event_t;

/* A device is kept for the life of the process, so handles given out stay valid. */
struct device {
	union {
		struct am_device am;
		struct am_recovery_device recovery;
	} handle; /* first, so a handle is the device */
	char name[256];
	int kind;
	plist_t values;
	int present;   /* its file is in the folder */
	int announced; /* connect sent, disconnect not yet */
	int left;      /* left this mode (recovery entered, rebooted) while its file stays */
	int returns;   /* rebooted without auto-boot: comes back in recovery */
	int gone;      /* its file went; values are read again when one comes */
	unsigned char autoboot;
	struct device *next;
};

typedef void (*idevice_event_cb_t)(const idevice_event_t *event, void *user_data);
typedef void (*am_device_notification_callback)(struct am_device_notification_callback_info *info, void *arg);
typedef void (*am_restore_device_notification_callback)(struct am_recovery_device *device);

static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static struct device *devices;
static int watching;
static idevice_event_cb_t idevice_cb;
static void *idevice_user_data;
static am_device_notification_callback am_cb;
static am_restore_device_notification_callback dfu_connect, recovery_connect, dfu_disconnect, recovery_disconnect;

static plist_t read_plist(const char *path)
{
	FILE *f = fopen(path, "rb");
	plist_t plist = NULL;
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	long size = ftell(f);
	rewind(f);
	char *data = malloc(size > 0 ? size : 1);
	if (size > 0 && fread(data, 1, size, f) == (size_t) size)
		plist_from_memory(data, (uint32_t) size, &plist);
	free(data);
	fclose(f);
	if (plist && plist_get_node_type(plist) != PLIST_DICT) {
		plist_free(plist);
		plist = NULL;
	}
	return plist;
}

static struct device *find(const char *name, int kind)
{
	for (struct device *d = devices; d; d = d->next)
		if (d->kind == kind && strcmp(d->name, name) == 0)
			return d;
	return NULL;
}

static int attached(struct device *d)
{
	return d && d->present && d->values && !d->left;
}

/* Marks the devices whose files are in the folder now. */
static void scan(void)
{
	const char *dir = getenv("DEVICE_STUB_DIR");
	DIR *dp = dir ? opendir(dir) : NULL;
	struct dirent *e;
	for (struct device *d = devices; d; d = d->next)
		d->present = 0;
	while (dp && (e = readdir(dp))) {
		for (int kind = NORMAL; kind <= DFU; kind++) {
			size_t len = strlen(e->d_name), ext = strlen(extensions[kind]);
			if (len <= ext || len - ext >= sizeof(devices->name) || strcmp(e->d_name + len - ext, extensions[kind]))
				continue;
			char name[256], path[4096];
			snprintf(name, sizeof(name), "%.*s", (int) (len - ext), e->d_name);
			struct device *d = find(name, kind);
			if (!d) {
				d = calloc(1, sizeof(*d));
				strcpy(d->name, name);
				d->kind = kind;
				d->handle.am.serial = d->name;
				d->next = devices;
				devices = d;
			}
			if (!d->values || d->gone) {
				snprintf(path, sizeof(path), "%s/%s", dir, e->d_name);
				plist_free(d->values);
				d->values = read_plist(path);
				d->gone = 0;
			}
			d->present = 1;
		}
	}
	if (dp)
		closedir(dp);
}

static void notify(struct device *d, int connected)
{
	if (d->kind == NORMAL) {
		if (idevice_cb) {
			idevice_event_t event = { connected ? 1 : 2, d->name, 1 };
			idevice_cb(&event, idevice_user_data);
		}
		if (am_cb) {
			struct am_device_notification_callback_info info = { &d->handle.am, connected ? 1 : 2 };
			am_cb(&info, NULL);
		}
	} else {
		am_restore_device_notification_callback cb = d->kind == DFU
			? (connected ? dfu_connect : dfu_disconnect)
			: (connected ? recovery_connect : recovery_disconnect);
		if (cb)
			cb(&d->handle.recovery);
	}
}

/* A device is announced only once a connect callback of its kind is registered. */
static int listened(struct device *d)
{
	return d->kind == NORMAL ? idevice_cb || am_cb : d->kind == DFU ? dfu_connect != NULL : recovery_connect != NULL;
}

static void *watch(void *unused)
{
	for (;;) {
		pthread_mutex_lock(&lock);
		scan();
		for (struct device *d = devices; d; d = d->next) {
			if (!d->announced && attached(d) && listened(d)) {
				d->announced = 1;
				notify(d, 1);
			} else if (d->announced && !attached(d)) {
				d->announced = 0;
				notify(d, 0);
				if (d->returns)
					d->left = d->returns = 0;
			}
			if (!d->present) {
				/* gone: its values stay readable; the next file of that name is a new connection */
				d->gone = 1;
				d->left = d->returns = 0;
			}
		}
		pthread_mutex_unlock(&lock);
		usleep(100000);
	}
	return unused;
}

static void start_watching(void)
{
	pthread_mutex_lock(&lock);
	if (!watching) {
		pthread_t thread;
		watching = pthread_create(&thread, NULL, watch, NULL) == 0;
		if (watching)
			pthread_detach(thread);
	}
	pthread_mutex_unlock(&lock);
}

static plist_t copy_item(struct device *d, const char *key)
{
	plist_t item = d && d->values ? plist_dict_get_item(d->values, key) : NULL;
	return item ? plist_copy(item) : NULL;
}

static uint64_t uint_item(struct device *d, const char *key)
{
	uint64_t value = 0;
	plist_t item = d && d->values ? plist_dict_get_item(d->values, key) : NULL;
	if (item)
		plist_get_uint_val(item, &value);
	return value;
}

/* ---- libimobiledevice ---- */

int idevice_event_subscribe(idevice_event_cb_t callback, void *user_data)
{
	idevice_cb = callback;
	idevice_user_data = user_data;
	start_watching();
	return 0;
}

int idevice_get_device_list(char ***list, int *count)
{
	pthread_mutex_lock(&lock);
	int n = 0;
	for (struct device *d = devices; d; d = d->next)
		n++;
	char **udids = calloc(n + 1, sizeof(char *));
	n = 0;
	for (struct device *d = devices; d; d = d->next)
		if (d->kind == NORMAL && attached(d))
			udids[n++] = strdup(d->name);
	pthread_mutex_unlock(&lock);
	*list = udids;
	*count = n;
	return 0;
}

int idevice_device_list_free(char **list)
{
	for (char **udid = list; udid && *udid; udid++)
		free(*udid);
	free(list);
	return 0;
}

int idevice_new(void **device, const char *udid)
{
	pthread_mutex_lock(&lock);
	struct device *d = find(udid, NORMAL);
	int result = attached(d) ? 0 : -3; /* IDEVICE_E_NO_DEVICE */
	*device = result == 0 ? d : NULL;
	pthread_mutex_unlock(&lock);
	return result;
}

int idevice_free(void *device)
{
	return 0; /* devices live as long as the process */
}

int lockdownd_client_new_with_handshake(void *device, void **client, const char *label)
{
	pthread_mutex_lock(&lock);
	int result = attached(device) ? 0 : -8; /* LOCKDOWN_E_MUX_ERROR */
	*client = result == 0 ? device : NULL;
	pthread_mutex_unlock(&lock);
	return result;
}

/* The domain is not looked at: every value stands in the device's one dictionary. */
int lockdownd_get_value(void *client, const char *domain, const char *key, plist_t *value)
{
	pthread_mutex_lock(&lock);
	struct device *d = client;
	*value = !attached(d) ? NULL : key ? copy_item(d, key) : plist_copy(d->values);
	pthread_mutex_unlock(&lock);
	return *value ? 0 : -256; /* LOCKDOWN_E_UNKNOWN_ERROR */
}

int lockdownd_enter_recovery(void *client)
{
	pthread_mutex_lock(&lock);
	struct device *d = client;
	int result = attached(d) ? 0 : -8;
	if (result == 0)
		d->left = 1;
	pthread_mutex_unlock(&lock);
	return result;
}

/* ---- MobileDevice ---- */

int AMDeviceNotificationSubscribe(am_device_notification_callback callback, unsigned int unused0,
		unsigned int unused1, unsigned int unused2, struct am_device_notification **notification)
{
	am_cb = callback;
	if (notification) {
		*notification = calloc(1, sizeof(struct am_device_notification));
		(*notification)->callback = (void *) callback;
	}
	start_watching();
	return 0;
}

int AMRestoreRegisterForDeviceNotifications(am_restore_device_notification_callback dfuConnect,
		am_restore_device_notification_callback recoveryConnect,
		am_restore_device_notification_callback dfuDisconnect,
		am_restore_device_notification_callback recoveryDisconnect, unsigned int unused, void *user_info)
{
	pthread_mutex_lock(&lock);
	dfu_connect = dfuConnect;
	recovery_connect = recoveryConnect;
	dfu_disconnect = dfuDisconnect;
	recovery_disconnect = recoveryDisconnect;
	pthread_mutex_unlock(&lock);
	start_watching();
	return 0;
}

static int check_attached(void *device)
{
	pthread_mutex_lock(&lock);
	int result = attached(device) ? 0 : -1;
	pthread_mutex_unlock(&lock);
	return result;
}

int AMDeviceConnect(struct am_device *device)
{
	return check_attached(device);
}

int AMDeviceStartSession(struct am_device *device)
{
	return check_attached(device);
}

int AMDeviceDisconnect(struct am_device *device)
{
	return 0; /* no connection is held */
}

void AMDeviceRelease(struct am_device *device)
{
	/* devices live as long as the process */
}

int AMDeviceEnterRecovery(struct am_device *device)
{
	return lockdownd_enter_recovery(device);
}

plist_t AMDeviceCopyValue(struct am_device *device, plist_t domain, plist_t key)
{
	char *name = NULL;
	plist_t value;
	pthread_mutex_lock(&lock);
	if (key)
		plist_get_string_val(key, &name);
	value = !attached((struct device *) device) ? NULL
		: name ? copy_item((struct device *) device, name) : plist_copy(((struct device *) device)->values);
	pthread_mutex_unlock(&lock);
	free(name);
	return value;
}

plist_t AMRecoveryModeDeviceCopySerialNumber(struct am_recovery_device *device)
{
	return copy_item((struct device *) device, "SerialNumber");
}

plist_t AMRecoveryModeDeviceCopyIMEI(struct am_recovery_device *device)
{
	return copy_item((struct device *) device, "IMEI");
}

int AMRecoveryModeDeviceGetProductType(struct am_recovery_device *device)
{
	return (int) uint_item((struct device *) device, "ProductType");
}

int AMRecoveryModeDeviceGetProductID(struct am_recovery_device *device)
{
	return (int) uint_item((struct device *) device, "ProductID");
}

int AMRecoveryModeGetSoftwareBuildVersion(struct am_recovery_device *device)
{
	return (int) uint_item((struct device *) device, "BuildVersion");
}

uint64_t AMRecoveryModeDeviceGetECID(struct am_recovery_device *device)
{
	return uint_item((struct device *) device, "ECID");
}

int AMRecoveryModeDeviceSetAutoBoot(struct am_recovery_device *device, unsigned char autoboot)
{
	((struct device *) device)->autoboot = autoboot;
	return 0;
}

/* The device restarts: with auto-boot it leaves recovery, without it comes back in recovery. */
int AMRecoveryModeDeviceReboot(struct am_recovery_device *device)
{
	pthread_mutex_lock(&lock);
	struct device *d = (struct device *) device;
	int result = attached(d) ? 0 : -1;
	if (result == 0) {
		d->left = 1;
		d->returns = !d->autoboot;
	}
	pthread_mutex_unlock(&lock);
	return result;
}

/* ---- CoreFoundation ---- */

unsigned char CFBooleanGetValue(plist_t value)
{
	uint8_t b = 0;
	plist_get_bool_val(value, &b);
	return b;
}

void CFRunLoopRun(void)
{
	for (;;)
		pause();
}

plist_t CFStringCreateWithCString(void *allocator, const char *value, unsigned int encoding)
{
	return plist_new_string(value);
}

/* in UTF-16 units, counting every UTF-8 lead byte as one */
long CFStringGetLength(plist_t value)
{
	uint64_t length = 0;
	const char *s = plist_get_string_ptr(value, &length);
	long units = 0;
	for (uint64_t i = 0; s && i < length; i++)
		if (((unsigned char) s[i] & 0xC0) != 0x80)
			units += ((unsigned char) s[i] >= 0xF0) ? 2 : 1;
	return units;
}

unsigned char CFStringGetCString(plist_t value, char *buffer, long size, unsigned int encoding)
{
	uint64_t length = 0;
	const char *s = plist_get_string_ptr(value, &length);
	if (!s || (long) length >= size)
		return 0;
	memcpy(buffer, s, length + 1);
	return 1;
}

/* Only the XML format (100) is asked for. */
plist_t CFPropertyListCreateData(void *allocator, plist_t plist, long format, unsigned long options, void **error)
{
	char *xml = NULL;
	uint32_t length = 0;
	plist_to_xml(plist, &xml, &length);
	if (!xml)
		return NULL;
	plist_t data = plist_new_data(xml, length);
	plist_to_xml_free(xml);
	return data;
}

long CFDataGetLength(plist_t data)
{
	uint64_t length = 0;
	plist_get_data_ptr(data, &length);
	return (long) length;
}

const char *CFDataGetBytePtr(plist_t data)
{
	uint64_t length = 0;
	return plist_get_data_ptr(data, &length);
}

void CFRelease(plist_t value)
{
	plist_free(value);
}
