/*
 * Stand-in for the platform's ThroughBusinessTemplateCreatePlugin, the creation of a page from a
 * business template (parameters templateNumber, modeltype, cloudId, app, fungroup). It creates as
 * ByPublicTemplateCreateNextPlugin does, whose fields, checks and saving it shares: the page is
 * saved as an inheritor of the template named by templateNumber.
 */
package kd.bos.newdevportal.page;

public class ThroughBusinessTemplateCreatePlugin extends ByPublicTemplateCreateNextPlugin {
}
