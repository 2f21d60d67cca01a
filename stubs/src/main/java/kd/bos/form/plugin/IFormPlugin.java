/*
 * Stand-in for the platform's IFormPlugin: a plugin of a page, as the page's plugin proxy lists
 * them. The host's plugins are AbstractFormPlugins, which implement it.
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
