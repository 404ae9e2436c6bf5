/*
 * Contract for filling an image entry with the image for a key.
 */
package com.obnonor.client.displayservice.image;

public interface IImageFactory {
    public void setImage(String key, ImageEntry entry);
}
