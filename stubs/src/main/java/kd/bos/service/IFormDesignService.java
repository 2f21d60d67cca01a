/*
 * Stand-in for the platform's IFormDesignService: the design service of print templates, created
 * by class name (kd.bos.designer.PrintDesignerService); here only whether old print templates are
 * closed.
 */
package kd.bos.service;

public interface IFormDesignService {
    boolean isOldPrintClose();
}
