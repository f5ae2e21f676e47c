package com.pelrivo.media.library.service.helper;

/**
 * Item-specific data an integrator attaches to a MediaInfos (Builder.mediaObject). The player
 * carries it along with the item and its copies without reading it; subclass it to add fields.
 */
public class MediaDataObject {
}
