// Stand-in for the host platform: a formula of a convert rule (its expression text).
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;

    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
}
