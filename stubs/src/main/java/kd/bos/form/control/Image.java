/*
 * Stand-in for the platform's image control: a clickable picture whose URL the plugins set.
 */
package kd.bos.form.control;

import kd.bos.mservice.svc.picture.IImage;

public class Image extends Button implements IImage {

    @Override
    public void setUrl(String url) {
        print("image " + getKey() + " " + url);
    }
}
