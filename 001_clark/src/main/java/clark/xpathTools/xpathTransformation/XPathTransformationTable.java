/*
 * A TokeTable built on a TableHandler, which must also be a Swing TableModel.
 */
package clark.xpathTools.xpathTransformation;

import clark.common.TableHandler;
import clark.tokenizer.TokeTable;

public class XPathTransformationTable extends TokeTable {

	public XPathTransformationTable(TableHandler model) {
		// The cast throws ClassCastException for handlers that are not TableModels.
		super((javax.swing.table.TableModel) model);
	}

}
