/*
 * Stand-in for the platform's IFormController: reloads a page's data.
 */
package kd.bos.mvc.form;

public interface IFormController {
    void loadData();
}
