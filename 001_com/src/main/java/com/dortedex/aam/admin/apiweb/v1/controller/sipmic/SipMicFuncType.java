/*
 * Data-less constants matched by name; each picks which kind of target a function key needs.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

/**
 * What a function key of a SIP microphone does: speak to a zone, talk back (two-way paging), play
 * a clip (a playlist source in a content zone) or play a single library file.
 */
public enum SipMicFuncType {
    CALL_TO_ZONE, TALKBACK, PLAY_CLIP, SINGLE_FILE
}
