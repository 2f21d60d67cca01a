/*
 * Stand-in for the platform's IImage: a control that shows a picture from a URL.
 */
package kd.bos.mservice.svc.picture;

public interface IImage {
    void setUrl(String url);
}
