/*
 * errno.h - result codes of the IRC gateway API (DALI and SMI lines).
 *
 * An error reply of the IRC ends with the line "<text> <number>" before ERROR, where
 * number = (function << 8) | code. The function is listed in errno_ext.h, the code here.
 * The DALI gateway reports errors in its feedback NV as [0x0F, code].
 * The program shows the comment of a code to the user, so each comment is a short
 * English explanation. Every value appears only once.
 */

#define EOK             0   /* No error */
#define EPERM           1   /* Not allowed in the current state of the line */
#define ENOENT          2   /* No such entry in the address table of the gateway */
#define EINTR           4   /* Operation interrupted (stopped or line reset) */
#define EIO             5   /* Input/output error in the gateway */
#define ENXIO           6   /* No device at this address */
#define E2BIG           7   /* Too many arguments or data too long */
#define EAGAIN          11  /* Gateway not ready, try again later */
#define ENOMEM          12  /* Gateway out of memory */
#define EACCES          13  /* Access denied */
#define EFAULT          14  /* Bad address in the request */
#define ERR_COM         15  /* Communication error on the line (no valid answer, bus fault or no bus power) */
#define EBUSY           16  /* Line busy: another operation (scan, recover, reset) is still running */
#define EEXIST          17  /* Device or address already in use */
#define ENODEV          19  /* No such device on the line */
#define EINVAL          22  /* Invalid argument (address, group, level or parameter out of range) */
#define ENOSPC          28  /* No free address left on the line */
#define ERANGE          34  /* Value out of range */
#define ENOSYS          38  /* Command not supported by the gateway */
#define ENODATA         61  /* The device did not answer the query */
#define EPROTO          71  /* Protocol error: unexpected answer from the device */
#define EBADMSG         74  /* Bad frame: wrong length or checksum */
#define ETIMEDOUT       110 /* Timed out waiting for the line or the device */
#define ECANCELED       125 /* Operation canceled */
#define ERR_NO_RESPONSE 0xFF /* No response from the gateway */
