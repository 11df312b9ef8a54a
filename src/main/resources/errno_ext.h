/*
 * errno_ext.h - function numbers of the IRC gateway API.
 *
 * An error reply of the IRC ends with the line "<text> <number>" before ERROR, where
 * number = (function << 8) | code (codes in errno.h). Each EEXT_<GROUP> entry is the first
 * function number of a group; the program shows the name without EEXT_, and "+n" for a
 * number n above the nearest entry.
 * DALI and SMI functions are the group base plus the API command code; SMI commands use
 * the code of the DALI command with the same name.
 */

/* IRC command interpreter (unknown command, bad line or arguments) */
#define EEXT_IRC                    0x0000 /* IRC command interpreter */

/* DALI gateway API: 0x0100 + command code of the frame written to nviDaliEx */
#define EEXT_DALI                   0x0100 /* DALI frame (frame type 0) */
#define EEXT_DALI_NET_RESET         0x0103 /* reset all devices of the line */
#define EEXT_DALI_NET_SCAN          0x0104 /* scan the line and give short addresses */
#define EEXT_DALI_NET_RECOVER       0x0105 /* scan, keeping the short addresses */
#define EEXT_DALI_DEV_DEL           0x0108 /* remove a device */
#define EEXT_DALI_DEV_CFG_GET       0x0109 /* read groups or minimum levels */
#define EEXT_DALI_DEV_CFG_SET       0x010A /* write groups or minimum level */
#define EEXT_DALI_DEV_STATUS_GET    0x010B /* read the device status */
#define EEXT_DALI_DEV_WINK          0x010D /* wink a device */
#define EEXT_DALI_DEV_FAILURE       0x0119 /* replace a failed device */
#define EEXT_DALI_SET_REG16         0x011C /* load the 16-bit data register */
#define EEXT_DALI_DEV_TYPE_GET      0x011D /* read the device type */
#define EEXT_DALI_NULL              0x01FF /* no operation */

/* SMI line API: 0x0200 + command code of the smi sub-command */
#define EEXT_SMI                    0x0200 /* SMI line */
#define EEXT_SMI_NET_RESET          0x0203 /* NET_RESET */
#define EEXT_SMI_NET_SCAN           0x0204 /* NET_SCAN */
#define EEXT_SMI_NET_RECOVER        0x0205 /* NET_RECOVER */
#define EEXT_SMI_DEV_DEL            0x0208 /* DEV_DEL */
#define EEXT_SMI_DEV_CFG_GET        0x0209 /* DEV_CFG_GET */
#define EEXT_SMI_DEV_CFG_SET        0x020A /* DEV_CFG_SET */
#define EEXT_SMI_DEV_STATUS_GET     0x020B /* DEV_STATUS_GET */
#define EEXT_SMI_DEV_WINK           0x020D /* DEV_WINK */
#define EEXT_SMI_GET_PROGRESS       0x0211 /* GET_PROGRESS */
#define EEXT_SMI_DEV_REPLACE        0x0219 /* DEV_REPLACE */
#define EEXT_SMI_DEV_ADD            0x0220 /* DEV_ADD */
#define EEXT_SMI_UP                 0x0221 /* UP */
#define EEXT_SMI_DOWN               0x0222 /* DOWN */
#define EEXT_SMI_STOP               0x0223 /* STOP */
#define EEXT_SMI_SEND_RAW           0x0224 /* SEND_RAW */
