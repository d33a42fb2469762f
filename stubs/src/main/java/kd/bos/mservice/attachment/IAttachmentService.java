/*
 * Stand-in of the host platform: the attachment service, called by its name through
 * DispatchServiceHelper (which answers its calls here).
 */
package kd.bos.mservice.attachment;

public interface IAttachmentService {
}
