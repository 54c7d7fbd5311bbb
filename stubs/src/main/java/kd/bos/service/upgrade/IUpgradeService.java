// Stand-in for the platform interface kd.bos.service.upgrade.IUpgradeService, written from this project's calls.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
