/*
 * Extends the one-shot audio session request with a source category; it serves as the request body
 * of the test playback endpoint.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.test;

import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionOneShot;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AudioSessionOneShotTest extends AudioSessionOneShot {

    private NetspkEAamSourceCategory categoryType;

}
