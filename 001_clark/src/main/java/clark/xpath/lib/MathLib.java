/*
 * Provides static number functions for the XPath library. The node-list functions share one path:
 * toNumbers turns each node's string value into a double, then getMin or getMax scans the array. A
 * single value that cannot be parsed makes the whole aggregate NaN. The remaining methods wrap
 * java.lang.Math, and math_eval evaluates an XPath expression against a context node and converts
 * the result to a number.
 */
package clark.xpath.lib;

import clark.xpath.AtomicObject;
import clark.xpath.AxisObject;
import clark.xpath.Executor;
import clark.xpath.MainXPath;
import clark.xpath.StringFunctions;

import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Node;

public class MathLib {

  // Data functions
  
  /** 
   * @return minimum from an array of double values.
   */
  public static Double math_min(LinkedList nodes) {
  	// getMin and getMax read data[0] without a check, so an empty list must be handled here first.
  	if (nodes.size() == 0) {
  		return new Double(Double.NaN);
  	}
  
  	double[] numbers = toNumbers(nodes);
    return new Double(getMin(numbers));
  }
  
  /** 
   * @return maximum from an array of double values.
   */
  public static Double math_max(LinkedList nodes) {
  	if (nodes.size() == 0) {
  		return new Double(Double.NaN);
  	}
  
  	double[] numbers = toNumbers(nodes);
    return new Double(getMax(numbers));
  }

  public static LinkedList math_highest(LinkedList nodes) {
  	if (nodes.size() == 0) {
  		return new LinkedList();
  	}
  
  	double[] numbers = toNumbers(nodes);
    double max = getMax(numbers);
    
    // A NaN maximum means some node did not parse; NaN never equals anything, so the scan below
    // would find nothing anyway, and returning early makes this explicit.
    if (Double.isNaN(max)) {
    	return new LinkedList();
    }

		LinkedList res = new LinkedList();
		for (int i = 0; i < numbers.length; i++) {
			// All ties are kept in input order, because numbers[i] lines up with nodes.get(i); for
			// values 3, 7, 7 the second and third nodes are returned.
			if (numbers[i] == max) {
				res.add(nodes.get(i));
			}
		}
		return res;
  }
  
  public static LinkedList math_lowest(LinkedList nodes) {
  	if (nodes.size() == 0) {
  		return new LinkedList();
  	}
  
  	double[] numbers = toNumbers(nodes);
    double min = getMin(numbers);
    
    if (Double.isNaN(min)) {
    	return new LinkedList();
    }
    
		LinkedList res = new LinkedList();
		for (int i = 0; i < numbers.length; i++) {
			if (numbers[i] == min) {
				res.add(nodes.get(i));
			}
		}
		return res;
  }

	/**
	 * The loop also revisits index 0, so a NaN in the first slot is still caught rather than
	 * becoming the starting result.
	 */
	private static double getMax(double[] data) {
		double res = data[0];
		for (int i = 0; i < data.length; i++) {
			if (Double.isNaN(data[i])) {
				return Double.NaN;
			}
			if (data[i] > res) {
				res = data[i];
			}
		}
		return res;
	}

	private static double getMin(double[] data) {
		double res = data[0];
		for (int i = 0; i < data.length; i++) {
			if (Double.isNaN(data[i])) {
				return Double.NaN;
			}
			if (data[i] < res) {
				res = data[i];
			}
		}
		return res;
	}
  
	private static double[] toNumbers(LinkedList nodes) {
  	double[] result = new double[nodes.size()];
  	int i = 0;
  	for (ListIterator it = nodes.listIterator(); it.hasNext(); ) {
  		double num;
  		try {
  			// parseDouble ignores surrounding whitespace; a value such as "abc", or an element
  			// that is not a Node, falls into the catch and becomes NaN.
  			num = Double.parseDouble(StringFunctions.getStringValue((Node)it.next()));
  		}
  		catch (Exception e) {
  			num = Double.NaN;
  		}
  		result[i++] = num;
  	}
  	return result;
  }
  
  // Math functions
  
  public static Double math_abs(Double value) {
  	// These wrappers unbox with doubleValue, so a null argument throws NullPointerException; NaN
  	// and infinities pass through as java.lang.Math defines.
  	return new Double(Math.abs(value.doubleValue()));
  }
  
  public static Double math_sqrt(Double value) {
  	return new Double(Math.sqrt(value.doubleValue()));
  }
  
  public static Double math_pow(Double base, Double exponent) {
  	return new Double(Math.pow(base.doubleValue(), exponent.doubleValue()));
  }
  
  public static Double math_log(Double value) {
  	// This is the natural logarithm: a negative value gives NaN and zero gives negative infinity.
  	return new Double(Math.log(value.doubleValue()));
  }
  
  public static Double math_random() {
  	return new Double(Math.random());
  }
  
  public static Double math_sin(Double value) {
  	return new Double(Math.sin(value.doubleValue()));
  }
  
  public static Double math_cos(Double value) {
  	return new Double(Math.cos(value.doubleValue()));
  }
  
  public static Double math_tan(Double value) {
  	return new Double(Math.tan(value.doubleValue()));
  }
  
  public static Double math_asin(Double value) {
  	return new Double(Math.asin(value.doubleValue()));
  }
  
  public static Double math_acos(Double value) {
  	return new Double(Math.acos(value.doubleValue()));
  }
  
  public static Double math_atan(Double value) {
  	return new Double(Math.atan(value.doubleValue()));
  }
  
  public static Double math_atan2(Double y, Double x) {
  	// The arguments go in y-then-x order, as Math.atan2 expects.
  	return new Double(Math.atan2(y.doubleValue(), x.doubleValue()));
  }
  
  public static Double math_exp(Double value) {
  	return new Double(Math.exp(value.doubleValue()));
  }
  
  // Reflective functions

  public static Double math_eval(String xpath, Node context) {
  	// A blank expression is answered with NaN before any parsing.
  	if (xpath.trim().length() == 0) {
  		return new Double(Double.NaN);
  	}
  	
  	// Execute other functions in this context
		try {
			// Just in case
			AxisObject.setUsesContext();
			// Parse
			AtomicObject res = MainXPath.processInternalXPath(xpath, context);
			
			// Convert
			Executor.toNumber(res);
			return (Double) res.getTarget();
		}
		catch(Exception pe) {
			// Not a number
			return new Double(Double.NaN);
		}
  }
}
