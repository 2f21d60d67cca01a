/*
 * Stand-in for the platform's Donothing: a form operation of the "donothing" type (no service; the
 * plugins do its work).
 */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {

    public Donothing(String operateKey) {
        super(operateKey);
    }
}
