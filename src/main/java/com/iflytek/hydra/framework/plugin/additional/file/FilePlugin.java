/*
 * HydraPlugin subclass that only hands its engine to the superclass constructor.
 */
package com.iflytek.hydra.framework.plugin.additional.file;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;

/**
 * 文件插件
 */
public class FilePlugin extends HydraPlugin {

    public FilePlugin(HydraEngine engine) {
        super(engine);
    }
}
