// Stand-in for the engine library "EngineManager" (native, not in the project): the last step of
// AttachmentMaker.createZip, which checks that the report attachment is a readable zip.
package com.telsarix.enginesdk;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AttachmentMaker.class)
public class ShadowAttachmentMaker {

    @Implementation
    protected int native_makeAttachment(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            return zip.size() > 0 ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }
}
