/*
 * Stand-in for the platform's GitSaveMetadata: commits a metadata to the code repository; git lies
 * beyond this host, so the commit is printed.
 */
package kd.bos.designer.dao;

import kd.bos.host.Host;
import kd.bos.metadata.dao.MetadataDao;

public class GitSaveMetadata {

    public void saveMetadataToRepository(String gitSessionId, String bizAppId, String id, String type) {
        Host.print("git", "commit " + type + " " + MetadataDao.getNumberById(id) + " (" + id + ") of app " + bizAppId
            + " in session " + gitSessionId);
    }
}
