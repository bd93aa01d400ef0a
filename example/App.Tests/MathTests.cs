namespace App.Tests;
public class MathTests
{
    [Fact]
    public void Adds() { }

    [Fact]
    public void Subtracts() { }
}
