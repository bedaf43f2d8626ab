/*
 * Evaluates a BeanShell boolean expression with each model entry bound as a variable, and can keep
 * the first result so later calls skip evaluation and ignore the model.
 */
package it.galrivex.commons.util;

import bsh.Interpreter;

import java.util.Map;

public class BeanshellConditionEvaluator {

	private String condition;
	private boolean onlyPerformEvaluationOnce;
	private volatile Boolean storedEvaluationResult;

	protected boolean isConditionTrue(Map<String, Object> model) {
		if(storedEvaluationResult != null) return storedEvaluationResult;
		Interpreter i = new Interpreter();
		try {
			for (String name : model.keySet()) {
				Object value = model.get(name);
				i.set(name, value);
			}
			// A null or non-Boolean result fails inside the try and is rethrown wrapped in
			// RuntimeException.
			Boolean result = (Boolean)i.eval(condition);
			if(onlyPerformEvaluationOnce) {
				storedEvaluationResult = result;
			}
			return result;
		} catch (Exception evalError) {
			throw new RuntimeException("unexpected error while evaluating condition", evalError);
		}
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getCondition() {
		return condition;
	}

	public void setOnlyPerformEvaluationOnce(boolean onlyPerformEvaluationOnce) {
		this.onlyPerformEvaluationOnce = onlyPerformEvaluationOnce;
	}

}
