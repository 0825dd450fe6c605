package kd.occ.ocbase.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 列表插件基类
 */
public class OcbaseListPlugin extends AbstractFormPlugin {
}
