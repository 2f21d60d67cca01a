/*
 * Stand-in for the platform's FormMetadataCache: a form's runtime settings and root control, read
 * from the form's row in the metadata table (t_meta_formdesign, its name in the current language
 * from t_meta_formdesign_l, else in any). A form that is not there gives null.
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.FormRoot;
import kd.bos.host.Host;
import kd.bos.lang.Lang;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formNumber) {
        List<Map<String, Object>> rows = Host.query("select l.fname, case when l.flocaleid = ? then 0 else 1 end forder"
                + " from t_meta_formdesign f left join t_meta_formdesign_l l on l.fid = f.fid where f.fnumber = ? order by forder",
                Lang.get().toString(), formNumber);
        if (rows.isEmpty()) {
            return null;
        }
        Object name = rows.get(0).get("fname");
        return new FormConfig(new LocaleString(name == null ? formNumber : name.toString()));
    }

    public static FormRoot getRootControl(String formNumber) {
        List<Map<String, Object>> rows = Host.query("select fnumber from t_meta_formdesign where fnumber = ?", formNumber);
        if (rows.isEmpty()) {
            return null;
        }
        FormRoot root = new FormRoot();
        root.setKey(rows.get(0).get("fnumber").toString());
        return root;
    }
}
