/*
 * Runs compiled script functions from ScriptCache as a small virtual machine: each instruction is
 * a byte array holding an opcode followed by operand descriptors. The host selects a function with
 * startCall or call, then calls execute repeatedly; execute runs instructions until the function
 * list ends, a wait instruction starts, or running is cleared. Operands are decoded into opFirst,
 * opSecond and opThird, copied into operand1 and operand2, and most results are written back to
 * the first operand's location. Locals live in the stack array relative to sp, with saved caller
 * positions between frames. Host commands exchange values through the operand stack, the pop and
 * push helpers, and retVal, and a thread can block on lock until a return.
 */
package script;

import java.util.Vector;

/**
 * One instance holds one script execution: its call frames, registers and scheduling state. All
 * decoding scratch objects are reused across instructions, so an instance is not meant to run two
 * instruction streams at once.
 */
public final class Interpreter {
	/**
	 * Receives commands whose name has no underscore; the no-argument constructor leaves it null.
	 */
	CommandListener host = null;
	/**
	 * Number of LazyValue cells that reset allocates for locals and saved call positions.
	 */
	private short stackSize = 100;
	/**
	 * Scheduling state read by execute: 1 means waiting for a delay, 2 means running instructions,
	 * 3 means idle or finished.
	 */
	private byte state;
	/**
	 * Index of the script whose functions startCall and opcode 28 look up, and whose fields
	 * operand types 6 and 7 address.
	 */
	public short classIndex;
	private short slot;
	private LazyValue[] stack;
	/**
	 * Top of the current frame; locals are read as stack[sp - offset], so offsets count down from
	 * sp.
	 */
	public short sp;
	/**
	 * Script and function now executing, and the index of the current instruction inside that
	 * function's code array.
	 */
	public short curClass;
	public short curFunc;
	public short pc;
	/**
	 * Number of instructions in the current function; reaching it without a return ends the run
	 * with state 3.
	 */
	private short codeLength;
	/**
	 * Number of active calls; only calls made at depth 1 or more save a return position on the
	 * stack.
	 */
	private short callDepth;
	/**
	 * Frame size of the current function, which returnFromFunction subtracts from sp before it
	 * reads the saved caller position.
	 */
	private short frameSize;

	public Interpreter() {
	}

	/**
	 * Calls reset, so this constructor leaves the stack allocated and the state idle.
	 */
	public Interpreter(CommandListener host) {
		this.host = host;
		reset();
	}

	/**
	 * Clearing this ends the execute loop before the next instruction; state stays 2 and pc keeps
	 * the next instruction, so setting it again and calling execute resumes there.
	 */
	public final void setRunning(boolean running) {
		this.running = running;
	}

	public final void setSlot(int slot) {
		this.slot = (short) slot;
	}

	public final int getSlot() {
		return slot;
	}

	/**
	 * Advances the machine by one scheduling step. In state 1 it only checks the timer and
	 * switches to state 2, so instructions start on the next call. In state 2 it loops: it fetches
	 * currentFunc.code[pc] as the instruction, decodes and runs it, then increments pc. Jumps and
	 * calls store the target minus one because of that shared increment. The loop ends when
	 * running is false, when an instruction leaves state 2, or when pc reaches codeLength, which
	 * sets state 3.
	 */
	public final void execute() {

		switch (state) {
		case 1:
			// The elapsed time must be strictly greater than delay; with delay 500 and 500 ms
			// elapsed it keeps waiting.
			if (System.currentTimeMillis() - startTime > delay)
				state = 2;
			break;

		case 2:
			paused = false;
			while (running) {
				if (state != 2)
					break;
				if (pc < codeLength) {
					code = currentFunc.code[pc];
					// Each instruction is its own byte array, so the read position starts again at
					// zero.
					ip = 0;
					// Binary opcodes compute into operand2 and storeFirst writes it to the first
					// operand's location, so the result always replaces the first operand.
					switch (readByte()) {
					case 0:
						readFirstArgs();
						readSecondArgs();
						loadSecond();
						storeFirst();
						break;

					case 1:
						readFirstArgs();
						readSecondArgs();
						loadFirst();
						loadSecond();
						// If either side has kind 2, the text of operand1 is placed before the
						// text of operand2 (both from asString); otherwise the int values are
						// summed.
						if (operand1.kind == 2)
							operand2.stringValue = (new StringBuffer()).append(operand1.asString()).append(operand2.asString()).toString();
						else if (operand2.kind == 2)
							operand2.stringValue = (new StringBuffer()).append(operand1.asString()).append(operand2.asString()).toString();
						else
							operand2.intValue += operand1.intValue;
						storeFirst();
						break;

					case 2:
						readFirstArgs();
						readSecondArgs();
						loadFirst();
						loadSecond();
						// Subtraction, division and remainder put the first operand on the left,
						// so with first 10 and second 3 the results stored are 7, 3 and 1.
						operand2.intValue = operand1.intValue - operand2.intValue;
						storeFirst();
						break;

					case 3:
						readFirstArgs();
						readSecondArgs();
						loadFirst();
						loadSecond();
						operand2.intValue = operand1.intValue * operand2.intValue;
						storeFirst();
						break;

					case 4:
						readFirstArgs();
						readSecondArgs();
						loadFirst();
						loadSecond();
						operand2.intValue = operand1.intValue / operand2.intValue;
						storeFirst();
						break;

					case 5:
						readFirstArgs();
						readSecondArgs();
						loadFirst();
						loadSecond();
						operand2.intValue = operand1.intValue % operand2.intValue;
						storeFirst();
						break;

					case 7:
						readFirstArgs();
						// Pointing opSecond at opFirst makes loadSecond read the destination
						// itself; the fresh Argument afterwards stops later readSecondArgs calls
						// from overwriting opFirst's fields through the shared reference.
						opSecond = opFirst;
						loadSecond();
						opSecond = new Argument(this);
						operand2.intValue = ~operand2.intValue;
						storeFirst();
						break;

					case 8:
						readFirstArgs();
						opSecond = opFirst;
						loadSecond();
						opSecond = new Argument(this);
						operand2.intValue++;
						storeFirst();
						break;

					case 9:
						readFirstArgs();
						opSecond = opFirst;
						loadSecond();
						opSecond = new Argument(this);
						operand2.intValue--;
						storeFirst();
						break;

					case 10:
						readFirstArgs();
						readSecondArgs();
						loadFirst();
						loadSecond();
						operand2.intValue = operand1.intValue & operand2.intValue;
						storeFirst();
						break;

					case 11:
						readFirstArgs();
						readSecondArgs();
						loadFirst();
						loadSecond();
						operand2.intValue = operand1.intValue | operand2.intValue;
						storeFirst();
						break;

					case 12:
						readFirstArgs();
						readSecondArgs();
						loadFirst();
						loadSecond();
						operand2.intValue = operand1.intValue ^ operand2.intValue;
						storeFirst();
						break;

					case 13:
						readFirstArgs();
						loadFirst();
						// Unlike opcode 7, this reads from operand1 and forces the result's kind
						// to int before storing.
						operand2.kind = 0;
						operand2.intValue = ~operand1.intValue;
						storeFirst();
						break;

					case 14:
						readFirstArgs();
						readSecondArgs();
						loadFirst();
						loadSecond();
						operand2.intValue = operand1.intValue << operand2.intValue;
						storeFirst();
						break;

					case 15:
						readFirstArgs();
						readSecondArgs();
						loadFirst();
						loadSecond();
						operand2.intValue = operand1.intValue >> operand2.intValue;
						storeFirst();
						break;

					case 19:
						readFirstArgs();
						loadFirst();
						// Operand type 19 loads its target as an int, so the jump lands on that
						// instruction index after the loop's increment.
						pc = (short) operand1.intValue;
						pc--;
						break;

					case 20:
						readFirstArgs();
						readSecondArgs();
						readThirdArgs();
						loadFirst();
						loadSecond();
						// Conditional jumps compare only intValue of both operands and take their
						// destination from the third operand, which must be type 19.
						if (operand1.intValue == operand2.intValue) {
							pc = opThird.target;
							pc--;
						}
						break;

					case 21:
						readFirstArgs();
						readSecondArgs();
						readThirdArgs();
						loadFirst();
						loadSecond();
						if (operand1.intValue != operand2.intValue) {
							pc = opThird.target;
							pc--;
						}
						break;

					case 22:
						readFirstArgs();
						readSecondArgs();
						readThirdArgs();
						loadFirst();
						loadSecond();
						if (operand1.intValue > operand2.intValue) {
							pc = opThird.target;
							pc--;
						}
						break;

					case 23:
						readFirstArgs();
						readSecondArgs();
						readThirdArgs();
						loadFirst();
						loadSecond();
						if (operand1.intValue < operand2.intValue) {
							pc = opThird.target;
							pc--;
						}
						break;

					case 24:
						readFirstArgs();
						readSecondArgs();
						readThirdArgs();
						loadFirst();
						loadSecond();
						if (operand1.intValue >= operand2.intValue) {
							pc = opThird.target;
							pc--;
						}
						break;

					case 25:
						readFirstArgs();
						readSecondArgs();
						readThirdArgs();
						loadFirst();
						loadSecond();
						if (operand1.intValue <= operand2.intValue) {
							pc = opThird.target;
							pc--;
						}
						break;

					case 26:
						readFirstArgs();
						loadFirst();
						// A separate copy is pushed so later writes to the reused operand1 do not
						// change the value already on the operand stack.
						LazyValue copy = new LazyValue();
						copy.kind = operand1.kind;
						copy.intValue = operand1.intValue;
						copy.shortValue = operand1.shortValue;
						copy.stringValue = operand1.stringValue;
						operandStack.addElement(copy);
						break;

					case 27:
						readFirstArgs();
						// popOperand returns a new copy, so operand2 no longer refers to the
						// shared scratch object after this opcode.
						operand2 = popOperand();
						storeFirst();
						break;

					case 28:
						readFirstArgs();
						// callFunction sets pc to 0; the decrement cancels the loop's increment so
						// the callee starts at instruction 0.
						callFunction(opFirst.function);
						pc--;
						break;

					case 29:
						// returnFromFunction sets pc to the caller's call instruction plus one;
						// decrementing here lets the loop's increment land on that same
						// instruction.
						returnFromFunction();
						pc--;
						break;

					case 31:
						readFirstArgs();
						loadFirst();
						// Entering state 1 ends the run loop on its next check; pc is still
						// advanced, so execution resumes after this instruction once the delay has
						// passed.
						state = 1;
						startTime = System.currentTimeMillis();
						delay = operand1.intValue;
						break;

					case 30:
						readFirstArgs();
						int underscore;
						// The name is split at its first underscore: "ui_open_menu" dispatches
						// handler "ui" with command "open_menu". Names without an underscore go to
						// host.
						if ((underscore = opFirst.command.indexOf("_")) != -1) {
							String handlerName = opFirst.command.substring(0, underscore);
							String command = opFirst.command.substring(underscore + 1, opFirst.command.length());
							ScriptCache.getInstance().dispatch(this, handlerName, command);
						} else {
							host.onCommand(this, opFirst.command);
						}
						break;

					case 38:
						readFirstArgs();
						String className = opFirst.className;
						String funcName = opFirst.varName;
						// Uses the same frame layout as callFunction but finds the script and
						// function by name; classIndex is left unchanged, so field operands of
						// type 6 and 7 still address the script at classIndex.
						if (callDepth > 0) {
							sp += 3;
							stack[sp].intValue = curClass;
							stack[sp - 1].intValue = curFunc;
							stack[sp - 2].intValue = pc;
						}
						int scriptId = ScriptCache.findScript(className);
						int funcId = ScriptCache.scripts[scriptId].findFunction(funcName);
						currentFunc = ScriptCache.scripts[scriptId].functions[funcId];
						sp += currentFunc.frameSize;
						frameSize = currentFunc.frameSize;
						callDepth++;
						curClass = (short) scriptId;
						curFunc = (short) funcId;
						pc = 0;
						codeLength = (short) ScriptCache.scripts[scriptId].functions[funcId].code.length;
						state = 2;
						pc--;
						break;

					// These opcodes are accepted but do nothing beyond advancing pc.
					case 6:
					case 16:
					case 17:
					case 18:
					case 32:
						break;

					default:
						System.out.println("没有此命令");
						break;
					}
					pc++;
					continue;
				}
				state = 3;
				break;
			}

			break;
		}
	}

	/**
	 * Returns the byte at ip and advances ip; all operand decoding reads the current instruction
	 * through this and readInt.
	 */
	private byte readByte() {
		byte b = code[ip];
		ip++;
		return b;
	}



	/**
	 * Decodes four bytes in big-endian order: bytes 0, 0, 1, 2 give 258, and a first byte of 0xFF
	 * gives a negative int.
	 */
	private int readInt() {
		byte byte0 = code[ip];
		byte byte1 = code[ip + 1];
		byte byte2 = code[ip + 2];
		byte byte3 = code[ip + 3];
		ip += 4;
		return ((byte0 & 0xff) << 24) + ((byte1 & 0xff) << 16) + ((byte2 & 0xff) << 8) + (byte3 & 0xff);
	}

	/**
	 * Allocates a new stack with a fresh LazyValue in every cell, leaves the machine idle and
	 * allowed to run; sp, pc and the operand stack keep their values.
	 */
	public final void reset() {
		stack = new LazyValue[stackSize];
		for (int i = 0; i < stackSize; i++)
			stack[i] = new LazyValue();
		state = 3;
		callDepth = 0;
		running = true;
	}

	/**
	 * Copies the value named by opSecond into operand2 field by field, so later arithmetic on
	 * operand2 does not change the source. Types 12 and 13 leave operand2 as it was.
	 */
	private void loadSecond() {
		switch (opSecond.type) {
		case 12:
			return;

		case 13:
			return;

		case 1:
			operand2.kind = 0;
			operand2.intValue = opSecond.number;
			break;

		case 2:
			// Type 2 yields a value of kind 1 with shortValue 0 and carries no payload.
			operand2.kind = 1;
			operand2.shortValue = 0;
			break;

		case 3:
			operand2.kind = 2;
			operand2.stringValue = opSecond.text;
			break;

		case 4:
			operand2.kind = stack[opSecond.slot].kind;
			operand2.intValue = stack[opSecond.slot].intValue;
			operand2.shortValue = stack[opSecond.slot].shortValue;
			operand2.stringValue = stack[opSecond.slot].stringValue;
			break;

		case 5:
			operand2.kind = stack[opSecond.indexedSlot].kind;
			operand2.intValue = stack[opSecond.indexedSlot].intValue;
			operand2.shortValue = stack[opSecond.indexedSlot].shortValue;
			operand2.stringValue = stack[opSecond.indexedSlot].stringValue;
			break;

		case 6:
			operand2.kind = ScriptCache.scripts[classIndex].variables[opSecond.field].kind;
			operand2.intValue = ScriptCache.scripts[classIndex].variables[opSecond.field].intValue;
			operand2.shortValue = ScriptCache.scripts[classIndex].variables[opSecond.field].shortValue;
			operand2.stringValue = ScriptCache.scripts[classIndex].variables[opSecond.field].stringValue;
			break;

		case 7:
			operand2.kind = ScriptCache.scripts[classIndex].variables[opSecond.indexedField].kind;
			operand2.intValue = ScriptCache.scripts[classIndex].variables[opSecond.indexedField].intValue;
			operand2.shortValue = ScriptCache.scripts[classIndex].variables[opSecond.indexedField].shortValue;
			operand2.stringValue = ScriptCache.scripts[classIndex].variables[opSecond.indexedField].stringValue;
			break;

		case 15:
			operand2.kind = registerA.kind;
			operand2.intValue = registerA.intValue;
			operand2.shortValue = registerA.shortValue;
			operand2.stringValue = registerA.stringValue;
			break;

		case 16:
			operand2.kind = registerB.kind;
			operand2.intValue = registerB.intValue;
			operand2.shortValue = registerB.shortValue;
			operand2.stringValue = registerB.stringValue;
			break;

		case 17:
			operand2.kind = retVal.kind;
			operand2.intValue = retVal.intValue;
			operand2.shortValue = retVal.shortValue;
			operand2.stringValue = retVal.stringValue;
			break;

		case 8:
		case 20:
			// Types 8 and 20 address locals downward from sp: with sp 17 and offset 2 the cell
			// read is stack[15].
			operand2.kind = stack[sp - opSecond.local].kind;
			operand2.intValue = stack[sp - opSecond.local].intValue;
			operand2.shortValue = stack[sp - opSecond.local].shortValue;
			operand2.stringValue = stack[sp - opSecond.local].stringValue;
			break;

		case 9:
			operand2.kind = stack[sp - opSecond.indexedLocal].kind;
			operand2.intValue = stack[sp - opSecond.indexedLocal].intValue;
			operand2.shortValue = stack[sp - opSecond.indexedLocal].shortValue;
			operand2.stringValue = stack[sp - opSecond.indexedLocal].stringValue;
			break;

		case 11:
			// Type 11 looks up the script and variable by name for every access.
			int scriptId = ScriptCache.findScript(opSecond.className);
			int varId = ScriptCache.scripts[scriptId].findVariable(opSecond.varName);
			operand2.kind = ScriptCache.scripts[scriptId].variables[varId].kind;
			operand2.intValue = ScriptCache.scripts[scriptId].variables[varId].intValue;
			operand2.shortValue = ScriptCache.scripts[scriptId].variables[varId].shortValue;
			operand2.stringValue = ScriptCache.scripts[scriptId].variables[varId].stringValue;
			break;

		case 10:
			int importScriptId = ScriptCache.findScript(opSecond.className);
			int importVarId = ScriptCache.scripts[importScriptId].findVariable(opSecond.varName);
			operand2.kind = ScriptCache.scripts[importScriptId].variables[importVarId].kind;
			operand2.intValue = ScriptCache.scripts[importScriptId].variables[importVarId].intValue;
			operand2.shortValue = ScriptCache.scripts[importScriptId].variables[importVarId].shortValue;
			operand2.stringValue = ScriptCache.scripts[importScriptId].variables[importVarId].stringValue;
			break;

		case 14:
		case 18:
		case 19:
		default:
			break;
		}
	}

	/**
	 * Mirrors loadSecond for opFirst into operand1, and also accepts type 19, loading the jump
	 * target as an int. Unhandled types print a message and leave operand1 unchanged.
	 */
	private void loadFirst() {
		switch (opFirst.type) {
		case 12:
			break;

		case 13:
			break;

		case 14:
		case 18:
		default:
			System.out.println((new StringBuffer()).append("createVarFirst()").append(opFirst.type).toString());
			break;

		case 1:
			operand1.kind = 0;
			operand1.intValue = opFirst.number;
			break;

		case 2:
			operand1.kind = 1;
			operand1.shortValue = 0;
			break;

		case 3:
			operand1.kind = 2;
			operand1.stringValue = opFirst.text;
			break;

		case 15:
			operand1.kind = registerA.kind;
			operand1.intValue = registerA.intValue;
			operand1.shortValue = registerA.shortValue;
			operand1.stringValue = registerA.stringValue;
			break;

		case 16:
			operand1.kind = registerB.kind;
			operand1.intValue = registerB.intValue;
			operand1.shortValue = registerB.shortValue;
			operand1.stringValue = registerB.stringValue;
			break;

		case 17:
			operand1.kind = retVal.kind;
			operand1.intValue = retVal.intValue;
			operand1.shortValue = retVal.shortValue;
			operand1.stringValue = retVal.stringValue;
			break;

		case 4:
			operand1.kind = stack[opFirst.slot].kind;
			operand1.intValue = stack[opFirst.slot].intValue;
			operand1.shortValue = stack[opFirst.slot].shortValue;
			operand1.stringValue = stack[opFirst.slot].stringValue;
			break;

		case 5:
			operand1.kind = stack[opFirst.indexedSlot].kind;
			operand1.intValue = stack[opFirst.indexedSlot].intValue;
			operand1.shortValue = stack[opFirst.indexedSlot].shortValue;
			operand1.stringValue = stack[opFirst.indexedSlot].stringValue;
			break;

		case 6:
			operand1.kind = ScriptCache.scripts[classIndex].variables[opFirst.field].kind;
			operand1.intValue = ScriptCache.scripts[classIndex].variables[opFirst.field].intValue;
			operand1.shortValue = ScriptCache.scripts[classIndex].variables[opFirst.field].shortValue;
			operand1.stringValue = ScriptCache.scripts[classIndex].variables[opFirst.field].stringValue;
			break;

		case 7:
			operand1.kind = ScriptCache.scripts[classIndex].variables[opFirst.indexedField].kind;
			operand1.intValue = ScriptCache.scripts[classIndex].variables[opFirst.indexedField].intValue;
			operand1.shortValue = ScriptCache.scripts[classIndex].variables[opFirst.indexedField].shortValue;
			operand1.stringValue = ScriptCache.scripts[classIndex].variables[opFirst.indexedField].stringValue;
			break;

		case 19:
			operand1.kind = 0;
			operand1.intValue = opFirst.target;
			break;

		case 9:
			operand1.kind = stack[sp - opFirst.indexedLocal].kind;
			operand1.intValue = stack[sp - opFirst.indexedLocal].intValue;
			operand1.shortValue = stack[sp - opFirst.indexedLocal].shortValue;
			operand1.stringValue = stack[sp - opFirst.indexedLocal].stringValue;
			break;

		case 8:
		case 20:
			operand1.kind = stack[sp - opFirst.local].kind;
			operand1.intValue = stack[sp - opFirst.local].intValue;
			operand1.shortValue = stack[sp - opFirst.local].shortValue;
			operand1.stringValue = stack[sp - opFirst.local].stringValue;
			break;

		case 11:
			int scriptId = ScriptCache.findScript(opFirst.className);
			int varId = ScriptCache.scripts[scriptId].findVariable(opFirst.varName);
			operand1.kind = ScriptCache.scripts[scriptId].variables[varId].kind;
			operand1.intValue = ScriptCache.scripts[scriptId].variables[varId].intValue;
			operand1.shortValue = ScriptCache.scripts[scriptId].variables[varId].shortValue;
			operand1.stringValue = ScriptCache.scripts[scriptId].variables[varId].stringValue;
			break;

		case 10:
			int importScriptId = ScriptCache.findScript(opFirst.className);
			int importVarId = ScriptCache.scripts[importScriptId].findVariable(opFirst.varName);
			operand1.kind = ScriptCache.scripts[importScriptId].variables[importVarId].kind;
			operand1.intValue = ScriptCache.scripts[importScriptId].variables[importVarId].intValue;
			operand1.shortValue = ScriptCache.scripts[importScriptId].variables[importVarId].shortValue;
			operand1.stringValue = ScriptCache.scripts[importScriptId].variables[importVarId].stringValue;
			break;
		}
	}

	/**
	 * Writes operand2 into the location described by opFirst; immediates, strings and targets
	 * cannot be stored to, so those types only print a message.
	 */
	private void storeFirst() {
		switch (opFirst.type) {
		case 4:
			stack[opFirst.slot].kind = operand2.kind;
			stack[opFirst.slot].intValue = operand2.intValue;
			stack[opFirst.slot].shortValue = operand2.shortValue;
			stack[opFirst.slot].stringValue = operand2.stringValue;
			break;

		case 5:
			stack[opFirst.indexedSlot].kind = operand2.kind;
			stack[opFirst.indexedSlot].intValue = operand2.intValue;
			stack[opFirst.indexedSlot].shortValue = operand2.shortValue;
			stack[opFirst.indexedSlot].stringValue = operand2.stringValue;
			break;

		case 11:
			int scriptId = ScriptCache.findScript(opFirst.className);
			int varId = ScriptCache.scripts[scriptId].findVariable(opFirst.varName);
			ScriptCache.scripts[scriptId].variables[varId].kind = operand2.kind;
			ScriptCache.scripts[scriptId].variables[varId].intValue = operand2.intValue;
			ScriptCache.scripts[scriptId].variables[varId].shortValue = operand2.shortValue;
			ScriptCache.scripts[scriptId].variables[varId].stringValue = operand2.stringValue;
			break;

		case 10:
			int importScriptId = ScriptCache.findScript(opFirst.className);
			int importVarId = ScriptCache.scripts[importScriptId].findVariable(opFirst.varName);
			ScriptCache.scripts[importScriptId].variables[importVarId].kind = operand2.kind;
			ScriptCache.scripts[importScriptId].variables[importVarId].intValue = operand2.intValue;
			ScriptCache.scripts[importScriptId].variables[importVarId].shortValue = operand2.shortValue;
			ScriptCache.scripts[importScriptId].variables[importVarId].stringValue = operand2.stringValue;
			break;

		case 6:
			ScriptCache.scripts[classIndex].variables[opFirst.field].kind = operand2.kind;
			ScriptCache.scripts[classIndex].variables[opFirst.field].intValue = operand2.intValue;
			ScriptCache.scripts[classIndex].variables[opFirst.field].shortValue = operand2.shortValue;
			ScriptCache.scripts[classIndex].variables[opFirst.field].stringValue = operand2.stringValue;
			break;

		case 9:
			stack[sp - opFirst.indexedLocal].kind = operand2.kind;
			stack[sp - opFirst.indexedLocal].intValue = operand2.intValue;
			stack[sp - opFirst.indexedLocal].shortValue = operand2.shortValue;
			stack[sp - opFirst.indexedLocal].stringValue = operand2.stringValue;
			break;

		case 8:
		case 20:
			stack[sp - opFirst.local].kind = operand2.kind;
			stack[sp - opFirst.local].intValue = operand2.intValue;
			stack[sp - opFirst.local].shortValue = operand2.shortValue;
			stack[sp - opFirst.local].stringValue = operand2.stringValue;
			break;

		case 7:
			ScriptCache.scripts[classIndex].variables[opFirst.indexedField].kind = operand2.kind;
			ScriptCache.scripts[classIndex].variables[opFirst.indexedField].intValue = operand2.intValue;
			ScriptCache.scripts[classIndex].variables[opFirst.indexedField].shortValue = operand2.shortValue;
			ScriptCache.scripts[classIndex].variables[opFirst.indexedField].stringValue = operand2.stringValue;
			break;

		case 15:
			registerA.kind = operand2.kind;
			registerA.intValue = operand2.intValue;
			registerA.shortValue = operand2.shortValue;
			registerA.stringValue = operand2.stringValue;
			break;

		case 16:
			registerB.kind = operand2.kind;
			registerB.intValue = operand2.intValue;
			registerB.shortValue = operand2.shortValue;
			registerB.stringValue = operand2.stringValue;
			break;

		case 17:
			retVal.kind = operand2.kind;
			retVal.intValue = operand2.intValue;
			retVal.shortValue = operand2.shortValue;
			retVal.stringValue = operand2.stringValue;
			break;

		default:
			System.out.println((new StringBuffer()).append("moveVarSecondToVarFirst()").append(opFirst.type).toString());
			break;
		}
	}

	/**
	 * Reads the type byte and then that type's payload into opFirst, advancing ip by exactly the
	 * bytes that type uses so the next operand decodes from the right place. String-bearing types
	 * take their text from the constants of curClass, while field types are resolved later against
	 * classIndex.
	 */
	private void readFirstArgs() {
		opFirst.type = readByte();
		switch (opFirst.type) {
		case 12:
			opFirst.function = (short) readInt();
			break;

		case 13:
		case 14:
		default:
			System.out.println("OPFIRST TYPE UNKONW");
			break;

		case 1:
			opFirst.number = readInt();
			break;

		case 2:
			break;

		case 3:
			int index = readInt();
			opFirst.text = ScriptCache.scripts[curClass].constants[index];
			break;

		case 4:
			opFirst.slot = (short) readInt();
			break;

		case 5:
			opFirst.indexedSlot = (short) readInt();
			// An indexed slot is a base plus a value from readVarValue: base 10 with a literal 3
			// gives slot 13.
			opFirst.indexedSlot += readVarValue();
			break;

		case 6:
			opFirst.field = (short) readInt();
			break;

		case 7:
			opFirst.indexedField = (short) readInt();
			opFirst.indexedField += readVarValue();
			break;

		case 19:
			opFirst.target = (short) readInt();
			break;

		case 8:
		case 20:
			opFirst.local = (short) readInt();
			break;

		case 9:
			opFirst.indexedLocal = (short) readInt();
			opFirst.indexedLocal += readVarValue();
			break;

		case 11:
			int k = readInt();
			opFirst.className = ScriptCache.scripts[curClass].constants[k];
			// Skips one byte between the class and variable references; the trailing index is read
			// so ip ends after the operand.
			readByte();
			opFirst.varName = ScriptCache.scripts[curClass].constants[readInt()];
			opFirst.indexedField = (short) readVarValue();
			break;

		case 10:
			k = readInt();
			// Type 10 takes its class name from the current script's imports table instead of its
			// constants.
			opFirst.className = ScriptCache.scripts[curClass].imports[k];
			readByte();
			k = readInt();
			opFirst.varName = ScriptCache.scripts[curClass].constants[k];
			break;

		case 18:
			k = readInt();
			opFirst.command = ScriptCache.scripts[curClass].constants[k];
			break;

		case 15:
		case 16:
		case 17:
			break;
		}
	}

	/**
	 * Same operand layout as readFirstArgs, written into opSecond so both operands of one
	 * instruction stay separate.
	 */
	private void readSecondArgs() {
		opSecond.type = readByte();
		switch (opSecond.type) {
		case 12:
			opSecond.function = (short) readInt();
			break;

		case 13:
		case 14:
		default:
			System.out.println("OPSECOND TYPE UNKONW");
			break;

		case 1:
			opSecond.number = readInt();
			break;

		case 2:
			break;

		case 3:
			int index = readInt();
			opSecond.text = ScriptCache.scripts[curClass].constants[index];
			break;

		case 4:
			opSecond.slot = (short) readInt();
			break;

		case 5:
			opSecond.indexedSlot = (short) readInt();
			opSecond.indexedSlot += readVarValue();
			break;

		case 6:
			opSecond.field = (short) readInt();
			break;

		case 7:
			opSecond.indexedField = (short) readInt();
			opSecond.indexedField += readVarValue();
			break;

		case 19:
			opSecond.target = (short) readInt();
			break;

		case 8:
		case 20:
			opSecond.local = (short) readInt();
			break;

		case 9:
			opSecond.indexedLocal = (short) readInt();
			opSecond.indexedLocal += readVarValue();
			break;

		case 11:
			int k = readInt();
			opSecond.className = ScriptCache.scripts[curClass].constants[k];
			readByte();
			opSecond.varName = ScriptCache.scripts[curClass].constants[readInt()];
			opSecond.indexedField = (short) readVarValue();
			break;

		case 10:
			k = readInt();
			opSecond.className = ScriptCache.scripts[curClass].imports[k];
			readByte();
			k = readInt();
			opSecond.varName = ScriptCache.scripts[curClass].constants[k];
			break;

		case 18:
			k = readInt();
			opSecond.command = ScriptCache.scripts[curClass].constants[k];
			break;

		case 15:
		case 16:
		case 17:
			break;
		}
	}

	/**
	 * The third operand is only used by conditional jumps, so a jump target is the only type it
	 * decodes.
	 */
	private void readThirdArgs() {
		opThird.type = readByte();
		switch (opThird.type) {
		case 12:
		case 13:
		case 14:
		case 16:
		case 17:
		case 18:
		default:
			System.out.println("OPTHIRD TYPE UNKONW");
			break;

		case 19:
			opThird.target = (short) readInt();
			break;
		}
	}

	/**
	 * Reads an index spec used by the indexed operand types. Tags 15, 16 and 17 have no payload
	 * and return a register's int; every other tag consumes a four-byte payload. Tag 1 returns the
	 * payload, 4 an absolute stack cell, 6 a field of classIndex, 8 a local relative to sp, and
	 * any other tag returns -1.
	 */
	private int readVarValue() {
		byte tag = readByte();
		if (tag == 15)
			return registerA.intValue;
		if (tag == 16)
			return registerB.intValue;
		if (tag == 17)
			return retVal.intValue;
		int payload = readInt();
		return tag != 1 ? tag != 4 ? tag != 6 ? tag != 8 ? -1 : stack[sp - payload].intValue : ScriptCache.scripts[classIndex].variables[payload].intValue : stack[payload].intValue : payload;
	}

	/**
	 * Enters a function of the script at classIndex. When already inside a call it pushes three
	 * cells holding curClass, curFunc and pc; then it reserves the callee's frame. Example: sp 10,
	 * depth 1, callee frame 4: the position is saved at 13, 12 and 11 and sp becomes 17. It only
	 * prepares state 2; execute runs the code.
	 */
	private void callFunction(int funcIndex) {
		if (callDepth > 0) {
			sp += 3;
			stack[sp].intValue = curClass;
			stack[sp - 1].intValue = curFunc;
			stack[sp - 2].intValue = pc;
		}
		currentFunc = ScriptCache.scripts[classIndex].functions[funcIndex];
		sp += currentFunc.frameSize;
		curClass = classIndex;
		frameSize = currentFunc.frameSize;
		callDepth++;
		curFunc = (short) funcIndex;
		pc = 0;
		codeLength = (short) ScriptCache.scripts[classIndex].functions[funcIndex].code.length;
		state = 2;
	}

	/**
	 * When sp is above 20 it first removes the current frame and its three saved cells from sp
	 * before starting the named function.
	 */
	public final void call(String name) {
		if (sp > 20) {
			sp -= frameSize;
			sp -= 3;
		}
		startCall(name, false);
	}

	/**
	 * Finds the first function with this name by linear search; if none matches, nothing changes
	 * and no wait happens.
	 */
	public final void startCall(String name, boolean waitForReturn) {
		int i = ScriptCache.scripts[classIndex].functions.length;
		int funcIndex = -1;
		for (int j = 0; j < i; j++)
			if (ScriptCache.scripts[classIndex].functions[j].name.equals(name)) {
				funcIndex = j;
				break;
			}

		if (funcIndex == -1)
			return;
		callFunction(funcIndex);
		// With waitForReturn set, the caller blocks on lock until a later return notifies it. execute must
		// therefore run on another thread, or this waits forever.
		if (waitForReturn) {
			// These saved fields take the position just set by callFunction, so savedPc is 0.
			callerWaiting = waitForReturn;
			savedClass = curClass;
			savedFunc = curFunc;
			savedPc = pc;
			synchronized (lock) {
				try {
					while (callerWaiting)
						lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Returning from the outermost call stops the machine and wakes any waiting caller. Otherwise
	 * it undoes callFunction: subtracts the callee frame, reads the three saved cells, drops them,
	 * and resumes the caller one instruction after its call. With sp 17 and frame 4 it reads cells
	 * 13, 12 and 11 and leaves sp at 10.
	 */
	private void returnFromFunction() {
		callDepth--;
		if (callDepth < 1) {
			state = 3;
			pc = 0;
			codeLength = 0;
			if (callerWaiting)
				synchronized (lock) {
					callerWaiting = false;
					lock.notifyAll();
				}
			return;
		}
		sp -= frameSize;
		int callerClass = stack[sp].intValue;
		int callerFunc = stack[sp - 1].intValue;
		int callerPc = stack[sp - 2].intValue;
		sp -= 3;
		currentFunc = ScriptCache.scripts[callerClass].functions[callerFunc];
		// The caller's frame size must be restored so its own later return subtracts the right
		// amount.
		frameSize = currentFunc.frameSize;
		curClass = (short) callerClass;
		curFunc = (short) callerFunc;
		pc = (short) (callerPc + 1);
		codeLength = (short) ScriptCache.scripts[callerClass].functions[callerFunc].code.length;
		state = 2;
		if (callerWaiting)
			synchronized (lock) {
				callerWaiting = false;
				lock.notifyAll();
			}
	}

	/**
	 * Removes the most recently pushed value and returns a new copy of it; Vector.elementAt throws
	 * ArrayIndexOutOfBoundsException when the stack is empty.
	 */
	private LazyValue popOperand() {
		int last = operandStack.size() - 1;
		LazyValue top = (LazyValue) operandStack.elementAt(last);
		operandStack.removeElementAt(last);
		LazyValue operand = new LazyValue();
		operand.kind = top.kind;
		operand.intValue = top.intValue;
		operand.shortValue = top.shortValue;
		operand.stringValue = top.stringValue;
		return operand;
	}

	/**
	 * Host-side helpers for reading values a script pushed with opcode 26, last pushed first; each
	 * one replaces operand2.
	 */
	public final int popInt() {
		operand2 = popOperand();
		return operand2.intValue;
	}

	public final boolean popBoolean() {
		operand2 = popOperand();
		// Any nonzero int, negative included, counts as true.
		if (operand2.intValue == 0)
			return false;
		return true;
	}

	public final String popString() {
		operand2 = popOperand();
		// Ints and shorts are turned into decimal text; a kind 2 value returns its stored string
		// as is.
		if (operand2.kind == 0)
			operand2.stringValue = (new StringBuffer()).append(operand2.intValue).append("").toString();
		else
		if (operand2.kind == 1)
			operand2.stringValue = (new StringBuffer()).append(operand2.shortValue).append("").toString();
		return operand2.stringValue;
	}

	/**
	 * The push helpers set retVal rather than the operand stack, and scripts read it through
	 * operand type 17.
	 */
	public final void pushInt(int val) {
		retVal.kind = 0;
		retVal.intValue = val;
	}

	public final void pushBoolean(boolean val) {
		retVal.kind = 0;
		if (val) {
			// Booleans are stored as int 1 or 0, the same encoding popBoolean reads back.
			retVal.intValue = 1;
		} else {
			retVal.intValue = 0;
		}
	}

	public final void pushString(String val) {
		retVal.kind = 2;
		retVal.stringValue = val;
	}
	private byte []code;
	private short ip;
	/**
	 * Scratch values reused by every instruction: operand1 holds the first operand, operand2 the
	 * second operand and the result.
	 */
	private LazyValue operand1;
	private LazyValue operand2;
	/**
	 * Two general registers and the return value register, addressed by operand types 15, 16 and
	 * 17.
	 */
	private LazyValue registerA;
	private LazyValue registerB;
	private LazyValue retVal;
	private Argument opFirst;
	private Argument opSecond;
	private Argument opThird;
	private boolean running;
	private FunctionEntry currentFunc;
	/**
	 * Only ever set to false in execute.
	 */
	private boolean paused;
	/**
	 * Written by startCall when a caller asks to wait; callerWaiting is cleared under lock by
	 * returnFromFunction.
	 */
	int savedClass;
	int savedFunc;
	int savedPc;
	boolean callerWaiting;
	Object lock = new Object();
	/**
	 * Values pushed by opcode 26 and consumed by opcode 27 or by the pop helpers.
	 */
	private Vector operandStack;
	/**
	 * Start time in milliseconds and the length of a wait started by opcode 31.
	 */
	private long startTime;
	private int delay;

	{
		// Created in the instance initializer so both constructors get the scratch values, operand
		// descriptors and operand stack.
		operand1=new LazyValue();
		operand2=new LazyValue();
		registerA=new LazyValue();
		registerB=new LazyValue();
		retVal =new LazyValue();
		opFirst=new Argument(this);
		opSecond=new Argument(this);
		opThird=new Argument(this);
		operandStack=new Vector();
	}


}
