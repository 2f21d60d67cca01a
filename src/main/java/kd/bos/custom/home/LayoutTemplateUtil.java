/*
 * Copies a layout. copyFormMeta reads the stored form metadata of the source form and turns it into
 * a new form of its own id with the given number, name and app, owned by the current developer and
 * bound to the source's entity: the root control takes the new id, number and name, and the
 * controls under it follow the new root. The copy inherits from nothing (no parent, master or
 * inherit path). It is not saved here; the caller saves it with MetadataWriter.
 */
package kd.bos.custom.home;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.DBServiceHelper;

class LayoutTemplateUtil {

    static FormMetadata copyFormMeta(String srcFormId, String number, String name, String bizAppId) {
        FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(srcFormId, MetaCategory.Form);
        String formId = DBServiceHelper.genStringId();
        FormAp<?> rootAp = metadata.getRootAp();
        String srcRootId = rootAp.getId();
        for (ControlAp<?> control : metadata.getItems()) {
            if (srcRootId != null && srcRootId.equals(control.getParentId())) {
                control.setParentId(formId);
            }
        }
        rootAp.setId(formId);
        rootAp.setKey(number);
        rootAp.setName(new LocaleString(name));
        metadata.setId(formId);
        metadata.setKey(number);
        metadata.setName(new LocaleString(name));
        metadata.setBizappId(bizAppId);
        metadata.setIsv(ISVService.getISVInfo().getId());
        metadata.setDevType("0");
        metadata.setParentId(null);
        metadata.setMasterId(null);
        metadata.setInheritPath(null);
        return metadata;
    }
}
